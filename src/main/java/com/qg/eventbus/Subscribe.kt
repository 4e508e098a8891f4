package com.qg.eventbus

/** greenrobot's annotation and enum under the names the SDK's handlers use. */
typealias Subscribe = org.greenrobot.eventbus.Subscribe
typealias ThreadMode = org.greenrobot.eventbus.ThreadMode
