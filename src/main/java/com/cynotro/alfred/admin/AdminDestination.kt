package com.cynotro.alfred.admin

// Where a card opens: a native screen, or a web route.
sealed class AdminDestination {
    /**
     * Sealed, so a when over destinations is exhaustive without an else branch.
     */
    data class Native(val screen: NativeScreen) : AdminDestination()
    data class Web(val route: String) : AdminDestination()
}
