/*
 * Lists three screen choices: strangers, devices and switches.
 */
package com.cynotro.alfred.admin

enum class NativeScreen {
    STRANGERS,
    DEVICES,
    SWITCHES,
}
