/*
 * Each alias names the same class, so both names make and match one type.
 */
package login

/** Pages that the activities name apart but that are one page. */
typealias GuestBindFragment = GuestBindFragment2
typealias AccountFragment = GuestBindFragment2
typealias GuestBindTipsFragment = BindTipsFragment
typealias SettingsFragment = RegisterFragment
