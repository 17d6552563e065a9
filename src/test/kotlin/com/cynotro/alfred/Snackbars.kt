package com.cynotro.alfred

/** Material's SnackbarManager is static: an earlier test's last snackbar would hold back every new one. */
fun freshSnackbars() {
    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
        .apply { isAccessible = true }.set(null, null)
}
