/*
 * Chooses the whole UI from the authentication state: a spinner while loading, the login screen
 * when logged out, and the tabbed main scaffold when logged in. One AuthViewModel instance is
 * passed to LoginScreen, MainScaffold and ProfileScreen, so a state change made through it
 * recomposes AppRoot and swaps the entire tree. Inside the scaffold, a single NavController drives
 * both the bottom bar and the NavHost. The bar reads the current route from the back stack and
 * navigates between tabs while saving their state. Article routes are pushed on top of the tabs
 * and hide the bar.
 */
package com.zaltalin.app.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zaltalin.app.core.AuthState
import com.zaltalin.app.ui.AuthViewModel
import com.zaltalin.app.ui.screens.ArticleScreen
import com.zaltalin.app.ui.screens.BlogsScreen
import com.zaltalin.app.ui.screens.ExamScreen
import com.zaltalin.app.ui.screens.LoginScreen
import com.zaltalin.app.ui.screens.ProfileScreen
import com.zaltalin.app.ui.screens.SmartWayScreen
import com.zaltalin.app.ui.theme.MinimalThemeColors

@Composable
fun AppRoot(viewModel: AuthViewModel = viewModel()) {
    // Each new value emitted by authState triggers a recomposition here and re-runs the when
    // below.
    val state by viewModel.authState.collectAsState()
    when (state) {
        AuthState.Loading -> SplashScreen()
        AuthState.LoggedOut -> LoginScreen(viewModel)
        is AuthState.LoggedIn -> MainScaffold(viewModel)
    }
}

@Composable
fun SplashScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun MainScaffold(viewModel: AuthViewModel) {
    // Remembered only while MainScaffold is composed, so leaving LoggedIn discards the whole back
    // stack and a later login starts again at Blogs.
    val nav = rememberNavController()
    // The route is the declared pattern, so an open article reports "article/{id}" and not the
    // filled-in id. Before the first entry it is null, which matches no tab and keeps the bar
    // hidden.
    val currentRoute = nav.currentBackStackEntryAsState().value?.destination?.route
    // The bottom bar is shown only on top-level destinations
    val showBar = AppDest.entries.any { it.route == currentRoute }

    Scaffold(
        bottomBar = {
            if (showBar) {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    AppDest.entries.forEach { dest ->
                        val selected = currentRoute == dest.route
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                nav.navigate(dest.route) {
                                    // Pops everything above the start destination and saves that
                                    // state. Back from any tab then returns to Blogs instead of
                                    // walking through every tab visited.
                                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                    // Tapping the tab that is already shown does not push a second
                                    // copy of it.
                                    launchSingleTop = true
                                    // Brings back the stack saved when this tab was left, so
                                    // returning to a tab restores where the user was in it.
                                    restoreState = true
                                }
                            },
                            icon = { Icon(dest.icon, dest.label, modifier = Modifier.size(22.dp)) },
                            label = { Text(dest.label, style = MaterialTheme.typography.labelSmall) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MinimalThemeColors.Primary,
                                unselectedIconColor = MinimalThemeColors.LogoGray,
                                unselectedTextColor = MinimalThemeColors.LogoGray,
                            ),
                        )
                    }
                }
            }
        }
    ) { padding ->
        NavHost(
            navController = nav,
            startDestination = AppDest.Blogs.route,
            modifier = Modifier.padding(padding)
        ) {
            // Blogs is the start destination and the only tab screen given the controller here.
            composable(AppDest.Blogs.route) { BlogsScreen(nav) }
            composable(AppDest.Exam.route) { ExamScreen() }
            composable(AppDest.SmartWay.route) { SmartWayScreen() }
            // ProfileScreen shares the root view model, so an auth change made there is seen by
            // AppRoot.
            composable(AppDest.Identity.route) { ProfileScreen(viewModel) }

            // The article's String id is a required path argument; without it nothing is drawn.
            composable("article/{id}") { back ->
                val id = back.arguments?.getString("id") ?: return@composable
                // The id is passed on as the raw string from the path, without any parsing or
                // checking here.
                ArticleScreen(nav, id)
            }
        }
    }
}
