/*
 * Tests the Mine tab: the local identity built from MY_UUID and a stored avatar code, Google-style
 * sign-in and sign-out, balance syncing, links to other screens, offline starts and avatar
 * changes. The helpers read stored values through App.prefs and look at views of the one
 * MineFragment attached to MainActivity. signIn taps the button, answers the pending request, then
 * waits for the loading dialog to close, so assertions run on the settled screen. Several tests
 * start the app twice through withMain or open. The second start can then see only what prefs and
 * the backend kept between the two starts.
 */
package com.prirara.ai.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prirara.ai.android.app.App
import com.prirara.ai.android.cons.MY_UUID
import com.prirara.ai.android.cons.getRes
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.func.home.MainActivity
import com.prirara.ai.android.func.home.MineFragment
import com.prirara.ai.android.func.inapp.CoinsMarketActivity
import com.prirara.ai.android.func.inapp.GiftActivity
import com.prirara.ai.android.func.inapp.GoogleInAppVipActivity
import com.prirara.ai.android.func.privacy.PrivacyActivity
import com.prirara.ai.android.func.setting.SettingsActivity
import com.prirara.ai.android.func.user.UserDetailActivity
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.Purchases
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MineTest {
    @Before fun setUp() {
        // Runs before every test, so each test begins from whatever Backend.fresh() sets up.
        Backend.fresh()
    }

    /**
     * createdFromResId reads -1 for a drawable not inflated from a resource, which is how a
     * picture loaded from a URL shows up in res().
     */
    private val fromUrl = -1   // a picture Glide fetched
    private val localName get() = MY_UUID.takeLast(8)
    /**
     * -1 when no code is stored; a fresh identity gets a code in 101..110, and picking the avatar
     * at list position 4 stores 105.
     */
    private fun storedIcon() = App.prefs.pull("user_icon", -1)
    private fun storedAvatar() = getRes(storedIcon())
    private fun email() = App.prefs.pull("email", "")
    private fun Intent.opens(cls: Class<*>) = assertEquals(cls.name, component!!.className)
    /**
     * A missing dialog counts as not loading, as does one that was dismissed.
     */
    private fun loading() = ShadowDialog.getLatestDialog()?.isShowing == true
    /**
     * The resource id the drawable came from, -1 for a non-resource drawable, or null when the
     * view has no drawable.
     */
    private fun ImageView.res() = drawable?.let { shadowOf(it).createdFromResId }
    private fun MainActivity.mine() = supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
    private fun MineFragment.avatar() = iv_avator!!.res()
    private fun MineFragment.name() = user_name!!.text.toString()
    private fun MineFragment.coins() = coin_count!!.text.toString()
    /**
     * GONE and INVISIBLE both read as not shown.
     */
    private fun MineFragment.shows(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Both checks are needed: a layout showing both buttons, or neither, reads as not signed in.
     */
    private fun MineFragment.signedIn() = !shows(R.id.sign_in) && shows(R.id.sign_out)
    /**
     * Looks the id up in the whole window unless a root is given, taps it and returns the next
     * activity the shadow recorded as started.
     */
    private fun Activity.tapOn(id: Int, root: View = window.decorView): Intent { tap(root.findViewById(id)); return shadowOf(this).nextStartedActivity }
    private fun <A : Activity> open(cls: Class<A>, intent: Intent, block: (A) -> Unit) {
        // setup() takes the activity through create, start and resume before block sees it;
        // teardown is in finally, so a failed assertion still destroys it.
        val c = Robolectric.buildActivity(cls, intent).setup()
        try { settle(); block(c.get()) } finally { c.pause().stop().destroy() }
    }

    private fun signIn(main: MainActivity, email: String, name: String, photo: String = "") {
        tap(main.findViewById(R.id.sign_in))
        // The tap must have opened the loading dialog before the sign-in reply is given.
        assertTrue(loading())
        answerSignIn(main, email, name, photo)
        // Returns only after the reply closed the dialog; settle then lets the Mine views refresh.
        waitUntil { !loading() }
        settle()
    }

    @Test fun identityIsLocalThenSyncedAndBalanceFollows() {
        val bought = withMain { main ->
            val m = main.mine()
            assertEquals(localName, m.name())
            // The stored code must be one of the ten avatar codes, and Mine must show the drawable
            // getRes maps it to.
            assertTrue(storedIcon() in 101..110)
            assertEquals(storedAvatar(), m.avatar())
            assertEquals("0", m.coins())
            assertTrue(m.shows(R.id.coin_count) && !m.signedIn())
            // A token is stored even without sign-in, which the second start below relies on to be
            // known to the server.
            assertTrue(App.prefs.pull("user_token", "").isNotBlank())
            val n = buyCoins()
            // Each fragment with a tv_coin view adds one entry, plus Mine's coin_count; the
            // expected list has three, so exactly two fragments hold tv_coin.
            val tabs = main.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<TextView>(R.id.tv_coin) } + m.coin_count!!
            assertEquals(listOf("$n", "$n", "$n"), tabs.map { it.text.toString() })   // update_coins in every tab
            // Wipes the app_prefs file, so on the next start the name, balance and avatar have to
            // come back from the server.
            main.getSharedPreferences("app_prefs", 0).edit().clear().commit()   // app data cleared
            n
        }
        withMain { main ->   // the server still knows this device
            val m = main.mine()
            assertEquals(localName, m.name())
            assertEquals("$bought", m.coins())
            assertEquals(storedAvatar(), m.avatar())
        }
    }

    @Test fun signInShowsTheAccount_signOutRestoresLocalIdentity(): Unit = withMain { main ->
        val m = main.mine()
        val localAvatar = m.avatar()
        signIn(main, "ann@example.com", "Ann Lee")
        assertEquals("Ann Lee", m.name())
        assertEquals(storedAvatar(), m.avatar())
        assertTrue(m.signedIn())
        // Reads each key with a "" default: the email and the account name are stored, while
        // user_id keeps the local name.
        assertEquals(listOf("ann@example.com", localName, "Ann Lee"), listOf("email", "user_id", "user_id_real").map { App.prefs.pull(it, "") })
        // The purchase SDK is switched to the email as user id, with the email and display name as
        // its attributes.
        assertEquals("ann@example.com", Purchases.sharedInstance.appUserID)
        assertEquals(mapOf("\$email" to "ann@example.com", "\$displayName" to "Ann Lee"), Purchases.sharedInstance.attributes)
        val n = buyCoins()
        // Overwrites the cached balance with 1 so the two steps below can tell the cached value
        // from the server's n.
        App.prefs.push("coins", 1)   // a stale cached balance
        EventBus.getDefault().post(MyEvent("update_google_sign_info"))
        // Checked right after the post, before the server answer can arrive.
        assertEquals("1", m.coins())   // the stored balance, not config coinCount
        waitUntil { m.coins() == "$n" }   // then the server's (video_c_sc)
        settle()
        assertEquals(storedAvatar(), m.avatar())   // no photo: the avatar code
        tap(main.findViewById(R.id.sign_out))
        settle()
        assertEquals(localName, m.name())
        // Sign-out restores the avatar shown before sign-in, not just any avatar code.
        assertEquals(localAvatar, m.avatar())
        assertFalse(m.signedIn())
        assertEquals("", email())
    }

    @Test fun linksOpenSettingsCoinsProfileDiscord_andScreensWork(): Unit = withMain { main ->
        main.tapOn(R.id.ll_coins, main.mine().requireView()).opens(CoinsMarketActivity::class.java)
        // Tapping the name starts a screen whose key_user_name extra carries the local name.
        assertEquals(localName, main.tapOn(R.id.user_name).getStringExtra("key_user_name"))
        val discord = main.tapOn(R.id.result_iv_discord)
        assertEquals(Intent.ACTION_VIEW, discord.action)
        assertEquals(main.getString(R.string.str_discord_url), discord.dataString)
        // The avatar tap starts UserDetailActivity, which is then built from that very intent, so
        // its extras are what the detail screen reads.
        open(UserDetailActivity::class.java, main.tapOn(R.id.iv_avator)) { d ->
            assertEquals(localName, d.findViewById<TextView>(R.id.tv_user_name).text.toString())
            assertEquals(storedAvatar(), d.findViewById<ImageView>(R.id.iv_avatar).res())
        }
        open(SettingsActivity::class.java, main.tapOn(R.id.iv_set)) { s ->
            s.tapOn(R.id.tv_set_vip).opens(GoogleInAppVipActivity::class.java)
            s.tapOn(R.id.tv_set_gift).opens(GiftActivity::class.java)
            // The privacy entry is checked only by the source_from extra it sends; the terms entry
            // is opened and its text checked.
            assertEquals("privacy", s.tapOn(R.id.tv_set_privacy).getStringExtra("source_from"))
            open(PrivacyActivity::class.java, s.tapOn(R.id.tv_set_terms)) { assertTrue(it.texts().contains("Terms of use")) }
        }
    }

    /** An app start with the server unreachable shows [name], the stored avatar and [coins]. */
    private fun offlineStartShows(name: String, coins: Int) {
        // ServerSocket(0) takes a free port and use closes it at once, so the URL points at a port
        // with nothing listening and every request fails to connect.
        System.setProperty("backend.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        open(MainActivity::class.java, Intent()) { main ->
            val m = main.mine()
            assertEquals(name, m.name())
            assertEquals(storedAvatar(), m.avatar())
            assertEquals("$coins", m.coins())
            assertTrue(m.shows(R.id.coin_count))
        }
        // Lets work left after teardown finish before the next start or the next test.
        settle(200)
    }

    @Test fun serverUnreachable_showsCachedIdentityAndBalance() {
        // The first start buys coins with the local identity; the offline start must then show the
        // local name and that balance.
        offlineStartShows(localName, withMain { buyCoins() })
        // Same check after sign-in: the cached account name and balance must survive the loss of
        // the server.
        offlineStartShows("Bo Chen", withMain { main -> signIn(main, "bo@example.com", "Bo Chen"); buyCoins() })
    }

    @Test fun accountPhotoUrlShowsInsteadOfAvatarCode() {
        // A picture served by the test backend, so it can be loaded over HTTP.
        val photo = Backend.url + "/media/result.png"
        withMain { main ->
            signIn(main, "dee@example.com", "Dee Fox", photo)
            assertEquals(photo, App.prefs.pull("user_icon_url", ""))
            // Waits for a non-resource drawable, i.e. the picture loaded from photo, not the
            // avatar code.
            waitUntil { main.mine().avatar() == fromUrl }
        }
        withMain { main ->   // synced again: the server keeps the photo
            waitUntil { main.mine().avatar() == fromUrl }
            open(UserDetailActivity::class.java, main.tapOn(R.id.iv_avator)) { waitUntil { it.findViewById<ImageView>(R.id.iv_avatar).res() == fromUrl } }
        }
    }

    @Test fun cancelledSignInClosesLoadingAndShowsMessage(): Unit = withMain { main ->
        tap(main.findViewById(R.id.sign_in))
        assertTrue(loading())
        // A null answer stands for a cancelled sign-in: the loading dialog must close at once, and
        // nothing is stored.
        answerSignIn(main, null)
        assertFalse(loading())
        assertEquals("12501: cancelled", ShadowToast.getTextOfLatestToast())
        assertFalse(main.mine().signedIn())
        assertEquals("", email())
    }

    @Test fun pickedAvatarReloadsMine_deletedAccountSignsOut(): Unit = withMain { main ->
        val m = main.mine()
        signIn(main, "cy@example.com", "Cy Diaz")
        open(UserDetailActivity::class.java, main.tapOn(R.id.iv_avator)) { d ->
            d.findViewById<RecyclerView>(R.id.rv_avatars).findViewHolderForAdapterPosition(4)!!.itemView.performClick()
            settle()
            assertEquals(105, storedIcon())
            assertEquals(R.drawable.ic_avator5, m.avatar())   // new_user_icon: Mine synced the new avatar
            tap(d.findViewById(R.id.tv_delete_account))
            settle()
            // Deleting the account finishes the detail screen.
            assertTrue(d.isFinishing)
        }
        // After the delete, Mine falls back to the local name, keeps code 105, and clears the
        // stored email.
        assertEquals(localName, m.name())   // account_delete: signed out, the avatar kept
        assertEquals(105, storedIcon())
        assertFalse(m.signedIn())
        assertEquals("", email())
    }
}
