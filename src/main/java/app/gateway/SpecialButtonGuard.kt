/*
 * A gate read fresh on each call from ExtendService.enabled and AppConfig's signed-in user.
 */
package app.gateway

import config.AppConfig

object SpecialButtonGuard {
    /** True while the service is off or nobody is signed in. */
    fun shouldSkip(): Boolean = !ExtendService.enabled || AppConfig.getInstance().user == null
}
