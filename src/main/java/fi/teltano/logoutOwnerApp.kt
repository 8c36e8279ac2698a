/*
 * Runs the logout steps in order, ignoring failures from Push.poista and api.logout so that later
 * steps still run, then clears web cookies and reports a null user and a LOGGED_OUT session to the
 * caller.
 */
package fi.teltano

import android.content.Context
import android.webkit.CookieManager
import java.util.concurrent.CancellationException

suspend fun logoutOwnerApp(
    context: Context,
    api: TraccarApi,
    userState: (TraccarApi.User?) -> Unit,
    sessionState: (Session) -> Unit
) {
    try {
        Push.poista(context, api)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
    }
    OmaJako(context).kirjauduUlos(api, PorukkaApi(context))
    try {
        api.logout()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
    }
    KamerapostiApi(context).kirjauduUlos()
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()
    userState(null)
    sessionState(Session.LOGGED_OUT)
}
