/*
 * Robolectric tests that drive the account screens end to end against the fake gateway from
 * GatewayTestBase: importing contacts, making a first card, registering, logging in by e-mail or
 * Facebook, resetting a password and changing account settings. Each test first builds accounts
 * and cards with gateway calls such as member, ownCard and trial. It then types into fields and
 * clicks views, and checks toasts, started screens, saved preferences and the gateway's stored
 * state. Gateway work is asynchronous, so results are awaited with idleUntil rather than asserted
 * at once.
 */
package com.zenmeza.hallo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.zenmeza.hallo.account.AccountSettingActivity;
import com.zenmeza.hallo.account.ChangeEmailActivity;
import com.zenmeza.hallo.account.ChangePwdActivity;
import com.zenmeza.hallo.free.ContactActivity;
import com.zenmeza.hallo.free.NewMycardActivity;
import com.zenmeza.hallo.login.ForgotPasswordActivity;
import com.zenmeza.hallo.login.LoginActivity;
import com.zenmeza.hallo.login.RegisterActivity;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends GatewayTestBase {

    /**
     * The current Facebook token is static, so it is cleared after each test and no test starts
     * with a token set by another.
     */
    @After
    public void noFacebookToken() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static <T extends Activity> T start(Class<T> c) {
        // setup() drives the new screen through creation to resumed and visible before it is
        // returned.
        return Robolectric.buildActivity(c).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void toastIs(String expected) {
        // Polls because the toast may come from background gateway work; a missing toast gives
        // null and just keeps the wait going.
        idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String trial() throws Exception {
        // Creates a trial user through USER_EX and returns the token from the gateway's reply.
        return call(HalloAPI.USER_EX, new JSONObject().put("lang", "3")).getString("token");
    }

    @Test
    public void firstRunPhoneBookCollectsTheCardsOfKnownPeople() throws Exception {
        // Ann's card stores her phone with dashes, but the phone book holds it without them; Bob
        // has no card at all.
        String other = member("ann@example.com", "secret");
        ownCard(other, "name_ch", "Ann", "tel1", "0912-345-678");
        String me = trial();
        signIn(me, "0", "");
        FakeContacts.register().add("1", "Ann Lee", "0912345678", null).add("2", "Bob", "0223", "bob@example.com");

        ActivityController<ContactActivity> screen = Robolectric.buildActivity(ContactActivity.class).setup();
        ContactActivity a = screen.get();
        a.findViewById(R.id.tv_confirm).performClick();
        if (a.isFinishing()) {
            screen.pause().stop().destroy(); // as the system ends a finished screen
        }
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // The toast reports how many people were added, here only Ann, so "1".
        toastIs(String.format(a.getString(R.string.contact_add), "1"));
        // Polls the gateway because the card is added in the background; a failing call counts as
        // not ready yet.
        idleUntil(() -> {
            try {
                return list(HalloAPI.CARD_DETAIL, me).length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Ann", list(HalloAPI.CARD_DETAIL, me).getJSONObject(0).getString("name_ch"));

        // A fresh contact screen checks that the ignore path also goes straight to MainActivity.
        ContactActivity skip = start(ContactActivity.class);
        skip.findViewById(R.id.tv_ignore).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(skip).getComponent().getClassName());
    }

    @Test
    public void firstRunMakesMyFirstCardAndOpensTheExchangeOnce() throws Exception {
        signIn(trial(), "0", "");
        NewMycardActivity a = start(NewMycardActivity.class);
        a.findViewById(R.id.tv_sent).performClick();
        // Sending with no name only shows a toast.
        toastIs(a.getString(R.string.need_name));

        type(a, R.id.et_name, "Carol");
        type(a, R.id.et_company, "Acme");
        a.findViewById(R.id.tv_sent).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals(1, HalloSP.getAllMyCardsCount(a));
        // The company typed into et_company is saved under comp_name in the locally stored card
        // JSON.
        assertEquals("Acme", new JSONObject(HalloSP.getMyCardJson(a, HalloSP.getFirstMyCid(a))).getString("comp_name"));

        MainActivity main = start(MainActivity.class);
        // The first MainActivity after a new card starts ExchangeActivity, after which isChange
        // reads false.
        assertEquals(ExchangeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse(HalloSP.isChange(main));
    }

    @Test
    public void registerChecksItsInputAndATrialKeepsItsCards() throws Exception {
        String me = trial();
        // A trial user saves a card named Kept; an empty cid and caid "0" are what the tests send
        // when adding a card.
        call(HalloAPI.CARD_PUT, new JSONObject().put("token", me).put("lang", "3")
                .put("data", new org.json.JSONArray().put(new JSONObject().put("cid", "").put("caid", "0").put("name_ch", "Kept"))));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.tv_free).performClick();
        nextStarted(launcher);
        // The preferences are set by hand to the trial's account and token so that the settings
        // screen acts for the trial user.
        HalloSP.setEuid(app(), gateway.accounts.get(0).euid);
        HalloSP.setToken(app(), me);

        AccountSettingActivity settings = start(AccountSettingActivity.class);
        // The member section is hidden for a trial user.
        assertEquals(View.GONE, settings.findViewById(R.id.ll_member).getVisibility());
        settings.findViewById(R.id.ll_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        RegisterActivity r = start(RegisterActivity.class);
        type(r, R.id.et_email, "dan@example");
        type(r, R.id.et_pwd, "pw1");
        type(r, R.id.et_pwd_check, "pw1");
        // This click ticks the checkbox; each later click toggles it again.
        r.findViewById(R.id.iv_checkbox).performClick();
        r.findViewById(R.id.tv_register).performClick();
        // Checks run in this order: e-mail format first, then the password repeat, then the
        // checkbox.
        assertEquals(r.getString(R.string.not_email), ShadowToast.getTextOfLatestToast());
        type(r, R.id.et_email, "dan@example.com");
        type(r, R.id.et_pwd_check, "pw2");
        r.findViewById(R.id.tv_register).performClick();
        assertEquals(r.getString(R.string.same_pwd), ShadowToast.getTextOfLatestToast());
        type(r, R.id.et_pwd_check, "pw1");
        // This second click unticks the box, so the next attempt fails only on the checkbox.
        r.findViewById(R.id.iv_checkbox).performClick();
        r.findViewById(R.id.tv_register).performClick();
        assertEquals(r.getString(R.string.not_select_register_checkbox), ShadowToast.getTextOfLatestToast());

        // The third click ticks it again, so registration goes through.
        r.findViewById(R.id.iv_checkbox).performClick();
        r.findViewById(R.id.tv_register).performClick();
        toastIs(r.getString(R.string.register_ok));
        assertTrue(r.isFinishing());
        // Logging in with the MD5 of the new password proves the account exists, and the card list
        // shows the trial's card carried over to it.
        String token = call(HalloAPI.GET_TOKEN, new JSONObject().put("account", "dan@example.com")
                .put("password", HalloUtil.stringToMD5("pw1"))).getString("token");
        assertEquals("Kept", list(HalloAPI.CARD_DETAIL, token).getJSONObject(0).getString("name_ch"));
    }

    @Test
    public void logInRunsTheChainAndShowsTheGatewaysMessage() throws Exception {
        ownCard(member("eve@example.com", "pw"), "name_ch", "Eve");
        LoginActivity a = start(LoginActivity.class);
        a.findViewById(R.id.tv_login).performClick();
        // Empty fields are refused locally with not_empty.
        assertEquals(a.getString(R.string.not_empty), ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_email, "eve@example.com");
        type(a, R.id.et_pwd, "wrong");
        a.findViewById(R.id.tv_login).performClick();
        // The wrong password brings back the gateway's own message text as the toast.
        toastIs("Wrong e-mail or password");

        type(a, R.id.et_pwd, "pw");
        a.findViewById(R.id.tv_login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // A successful login stores the login flags, the member's card and the category list in
        // HalloSP.
        assertTrue(HalloSP.isLogin(a));
        assertTrue(HalloSP.isOfficialMember(a));
        assertEquals("Eve", new JSONObject(HalloSP.getMyCardJson(a, HalloSP.getFirstMyCid(a))).getString("name_ch"));
        assertTrue(HalloSP.getCategory(a).contains("category_name"));
    }

    @Test
    public void facebookLogInNeedsAToken() throws Exception {
        LoginActivity a = start(LoginActivity.class);
        a.findViewById(R.id.login_button).performClick();
        // Runs any work posted to the main looper, so a late start of MainActivity would be
        // caught.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());

        AccessToken.setCurrentAccessToken(new AccessToken("fb-frank"));
        a.findViewById(R.id.login_button).performClick();
        // With a token set, login goes through, and the gateway records the Facebook id with
        // account type "1".
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals("fb-frank", gateway.accounts.get(0).fb);
        assertEquals("1", gateway.accounts.get(0).type);
    }

    @Test
    public void forgottenPasswordSendsAResetMail() throws Exception {
        member("gil@example.com", "pw");
        ForgotPasswordActivity a = start(ForgotPasswordActivity.class);
        type(a, R.id.et_mail, "nobody@example.com");
        a.findViewById(R.id.tv_sent).performClick();
        // An unknown address brings back the gateway's message, and no mail is sent.
        toastIs("No account uses this e-mail");
        type(a, R.id.et_mail, "gil@example.com");
        a.findViewById(R.id.tv_sent).performClick();
        toastIs(a.getString(R.string.forgetpwd_mail));
        // The reset mail is the first outbox entry and starts with the recipient's address.
        assertTrue(gateway.outbox.get(0).startsWith("gil@example.com"));

        HalloSP.setEmail(app(), "gil@example.com");
        ChangePwdActivity c = start(ChangePwdActivity.class);
        c.findViewById(R.id.tv_forget_password).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The forgot-password link on the change-password screen sends a second mail, and a dialog
        // follows.
        assertEquals(2, gateway.outbox.size());
    }

    @Test
    public void accountSettingsChangeTheAccount() throws Exception {
        String me = member("hal@example.com", "pw");
        String other = member("ivy@example.com", "pw");
        ownCard(other, "name_ch", "Ivy", "email1", "ivy@example.com");
        signIn(me, "1", "hal@example.com");
        // The phone book has Ivy's e-mail in upper case, and the later match is expected to find
        // her anyway.
        FakeContacts contacts = FakeContacts.register().add("7", "Ivy", null, "IVY@example.com");

        AccountSettingActivity a = start(AccountSettingActivity.class);
        // Shows the number of cards used out of 100.
        assertEquals("0/100", ((TextView) a.findViewById(R.id.tv_use_card_number)).getText().toString());
        Switch card = a.findViewById(R.id.switch_card);
        // The switch is set from the gateway in the background, so the test waits until it turns
        // on.
        idleUntil(() -> card.isChecked());
        card.setChecked(false);
        // Turning the switch off stores selfPublic "0" for the first gateway account.
        idleUntil(() -> gateway.accounts.get(0).selfPublic.equals("0"));
        // a refused change puts the switch back once and sends nothing more
        HalloSP.setToken(a, "stale");
        ShadowToast.reset();
        card.setChecked(true);
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        // The sleep and the extra idle give any delayed second request or toast time to appear
        // before the count is checked.
        Thread.sleep(300);
        idleUntil(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(card.isChecked());
        // Restores the valid token for the remaining steps.
        HalloSP.setToken(a, me);

        a.findViewById(R.id.ll_hallo).performClick();
        // ll_hallo matches the phone book against collected cards and finds Ivy.
        toastIs(String.format(a.getString(R.string.contact_add), "1"));

        // Loads all collected cards from the gateway into preferences, which the export reads.
        HalloSP.setAllCardsList(a, HalloUtil.getPostFromGateway(HalloAPI.CARD_DETAIL,
                new JSONObject().put("token", me).put("cid", "").toString()));
        a.findViewById(R.id.ll_export).performClick();
        toastIs(a.getString(R.string.output));
        // The second row inserted into the fake contacts store carries the name in data2.
        assertEquals("Ivy", contacts.inserted.get(1).getAsString("data2"));

        AccessToken.setCurrentAccessToken(new AccessToken("fb-hal"));
        a.findViewById(R.id.ll_fblink).performClick();
        Intent restarted = nextStarted(a);
        // Linking Facebook restarts the settings screen, and a new instance then shows the linked
        // label.
        assertEquals(AccountSettingActivity.class.getName(), restarted.getComponent().getClassName());
        AccountSettingActivity linked = start(AccountSettingActivity.class);
        assertEquals(a.getString(R.string.fb_link), ((TextView) linked.findViewById(R.id.tv_fblink)).getText().toString());

        ChangeEmailActivity e = start(ChangeEmailActivity.class);
        type(e, R.id.et_old_pwd, "pw");
        type(e, R.id.et_new_mail, "hal2@example.com");
        type(e, R.id.et_new_mail_again, "hal2@example.com");
        e.findViewById(R.id.tv_sent).performClick();
        idleUntil(() -> shadowOf(e).getResultCode() == Activity.RESULT_OK);
        // After the old password is checked, the gateway's first account carries the new e-mail.
        assertEquals("hal2@example.com", gateway.accounts.get(0).account);

        HalloSP.setEmail(app(), "hal2@example.com");
        ChangePwdActivity p = start(ChangePwdActivity.class);
        type(p, R.id.et_old_pwd, "pw");
        type(p, R.id.et_new_pwd, "pw2");
        type(p, R.id.et_new_pwd_check, "pw2");
        p.findViewById(R.id.tv_sent).performClick();
        idleUntil(() -> shadowOf(p).getResultCode() == Activity.RESULT_OK);
        // The gateway's Syscode for a login with the new password is expected to be "100".
        assertEquals("100", call(HalloAPI.GET_TOKEN, new JSONObject().put("account", "hal2@example.com")
                .put("password", HalloUtil.stringToMD5("pw2"))).getString("Syscode"));
    }
}
