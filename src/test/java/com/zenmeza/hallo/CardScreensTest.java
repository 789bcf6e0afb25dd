/*
 * Robolectric tests for the card screens against the fake gateway: card detail and editing, the
 * full-size image, company cards, the two-sided camera, the list of uploads being processed, and
 * moving cards between categories. Before each test a member is signed in and both explanation
 * flags are turned off. collect saves a card for that member through the gateway. Screens that
 * start each other are opened here by hand from the recorded Intent, and replies are passed back
 * with receiveResult.
 */
package com.zenmeza.hallo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeza.hallo.category.CategoryActivity;
import com.zenmeza.hallo.category.CategoryMoveActivity;
import com.zenmeza.hallo.identification.IdentificationActivity;
import com.zenmeza.hallo.identification.IdentificationDetailActivity;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

import gateway.Gateway;

public class CardScreensTest extends GatewayTestBase {

    /**
     * The token of the member signed in by signInAMember, used by every test.
     */
    private String me;

    @Before
    public void signInAMember() throws Exception {
        me = member("lou@example.com", "pw");
        signIn(me, "1", "lou@example.com");
        // Both explanation flags are set false before any screen is opened.
        HalloSP.setIsShowIndexExplain(app(), false);
        HalloSP.setIsShowExplain(app(), false);
    }

    private String collect(String name, String type) throws Exception {
        // Saves one card with the given name and type, fixed company "Old Co" and phone "0911",
        // and returns the cid the gateway gives it.
        return call(HalloAPI.CARD_PUT, new JSONObject().put("token", me).put("lang", "3").put("data", new JSONArray()
                .put(new JSONObject().put("cid", "").put("caid", "0").put("type", type).put("name_ch", name)
                        .put("comp_name", "Old Co").put("tel1", "0911").put("teltype1", "1")))).getString("cid");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static void choose(int item) {
        // Picks an item in the newest dialog, confirms with the positive button and idles so that
        // the screen handles the choice.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardDetailShowsEditsAndOpensTheImage() throws Exception {
        String cid = collect("Max", "0");
        call(HalloAPI.PUT_NOTE, new JSONObject().put("token", me).put("cid", cid).put("note", "likes tea"));
        // Every stored card gets the test JPEG as its front image, so the detail screen has an
        // image to show.
        for (Gateway.Card c : gateway.cards) {
            c.front = CollectedCardsTest.jpeg();
        }
        MainActivity main = open(MainActivity.class, new Intent(app(), MainActivity.class));
        ListView lv = main.findViewById(R.id.lv_card);
        // Waits for the background list load to reach two rows before clicking row 1.
        idleUntil(() -> lv.getAdapter().getCount() == 2);
        shadowOf(lv).performItemClick(1);
        Intent detailIntent = shadowOf(main).getNextStartedActivityForResult().intent;

        CardDetailActivity d = open(CardDetailActivity.class, detailIntent);
        idleUntil(() -> text(d, R.id.tv_name).equals("Max"));
        assertEquals("likes tea", text(d, R.id.tv_note));
        assertEquals("0911", text(d, R.id.tv_tel));

        shadowOf(d).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(d).getNextStartedActivityForResult().intent;
        // A personal card (type "0") opens the editor with every field editable.
        assertEquals(AddCardActivity.EDIT_RANGE_ALL, edit.getIntExtra("edit_range", 0));
        AddCardActivity e = open(AddCardActivity.class, edit);
        assertEquals("likes tea", text(e, R.id.et_remark));
        ((EditText) e.findViewById(R.id.et_company)).setText("New Co");
        shadowOf(e).clickMenuItem(R.id.action_check);
        idleUntil(e::isFinishing);
        // Robolectric does not return results between screens, so the edit result is passed back
        // by hand.
        shadowOf(d).receiveResult(edit, Activity.RESULT_OK, null);
        idleUntil(() -> text(d, R.id.tv_company).equals("New Co"));
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());

        // The image loads in the background, so the click only follows once it is shown.
        idleUntil(() -> ((ImageView) d.findViewById(R.id.iv_card)).getDrawable() != null);
        d.findViewById(R.id.iv_card).performClick();
        Intent image = shadowOf(d).getNextStartedActivity();
        assertEquals(CardDetailImageActivity.class.getName(), image.getComponent().getClassName());
        CardDetailImageActivity full = open(CardDetailImageActivity.class, image);
        assertEquals(ImageView.ScaleType.MATRIX, ((ImageView) full.findViewById(R.id.iv_card_image)).getScaleType());
        // Pointing the URI at a file that does not exist makes the image screen finish at once.
        image.putExtra("URI", image.getStringExtra("URI") + ".gone");
        assertTrue(open(CardDetailImageActivity.class, image).isFinishing());
    }

    @Test
    public void companyCardsEditOnlyCategoryAndNote() throws Exception {
        // Type "1" marks a company card.
        String cid = collect("Tower desk", "1");
        CardDetailActivity d = open(CardDetailActivity.class, new Intent(app(), CardDetailActivity.class)
                .putExtra("cid", cid).putExtra("mycard", false));
        idleUntil(() -> text(d, R.id.tv_name).equals("Tower desk"));
        shadowOf(d).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(d).getNextStartedActivityForResult().intent;
        // Company cards open the editor limited to category and note, so the company field is
        // disabled.
        assertEquals(AddCardActivity.EDIT_RANGE_CATEGORY_REMARK, edit.getIntExtra("edit_range", 0));
        AddCardActivity e = open(AddCardActivity.class, edit);
        assertTrue(!e.findViewById(R.id.et_company).isEnabled());
        e.findViewById(R.id.tv_category).performClick();
        // Picks the second category, which the gateway later stores as caid "1".
        choose(1);
        ((EditText) e.findViewById(R.id.et_remark)).setText("lobby");
        shadowOf(e).clickMenuItem(R.id.action_check);
        idleUntil(e::isFinishing);
        JSONObject card = list(HalloAPI.CARD_DETAIL, me).getJSONObject(0);
        // The category change reaches the gateway on its own schedule, so the newest card is
        // polled until it has caid "1".
        idleUntil(() -> gateway.cards.get(gateway.cards.size() - 1).caid.equals("1"));
        assertEquals("lobby", card.getString("note"));
        // The company stays as collect saved it.
        assertEquals("Old Co", card.getString("comp_name"));
    }

    @Test
    public void cameraShootsFrontAndBackAndUploads() throws Exception {
        CameraActivity a = open(CameraActivity.class, new Intent(app(), CameraActivity.class).putExtra("is_mycard", false));
        android.view.SurfaceHolder surface = ((android.view.SurfaceView) a.findViewById(R.id.surfaceView)).getHolder();
        // The test calls surfaceCreated itself to put the screen into shooting mode for the front.
        a.surfaceCreated(surface);
        assertEquals(a.getString(R.string.shooting_positive), text(a, R.id.tv_status));
        a.findViewById(R.id.iv_camera).performClick();
        // Calls the front picture callback directly with the test JPEG, standing in for the
        // camera.
        a.front_jpeg.onPictureTaken(CollectedCardsTest.jpeg(), null);
        assertEquals(a.getString(R.string.preview_positive), text(a, R.id.tv_status));
        // Restart discards the front preview and goes back to shooting the front.
        a.findViewById(R.id.iv_restart).performClick();
        assertEquals(a.getString(R.string.shooting_positive), text(a, R.id.tv_status));
        a.findViewById(R.id.iv_camera).performClick();
        a.front_jpeg.onPictureTaken(CollectedCardsTest.jpeg(), null);
        // iv_back moves on to shooting the back side.
        a.findViewById(R.id.iv_back).performClick();
        assertEquals(a.getString(R.string.shooting_negative), text(a, R.id.tv_status));
        a.findViewById(R.id.iv_camera).performClick();
        // In back mode a single camera click moves straight to the back preview.
        assertEquals(a.getString(R.string.preview_negative), text(a, R.id.tv_status));

        a.findViewById(R.id.iv_camera).performClick();
        // The upload goes on after the surface is destroyed, and the screen then resets to
        // shooting the front.
        a.surfaceDestroyed(surface); // the user leaves during the upload
        idleUntil(() -> a.getString(R.string.shooting_positive).equals(text(a, R.id.tv_status)));
        assertEquals(a.getString(R.string.upload_ok), ShadowToast.getTextOfLatestToast());
        a.surfaceCreated(surface);
        a.findViewById(R.id.iv_camera).performClick();
        // A second card is sent with iv_check, which finishes the screen.
        a.findViewById(R.id.iv_check).performClick();
        idleUntil(a::isFinishing);

        JSONArray entries = call(HalloAPI.PROCESS_LIST, new JSONObject().put("token", me)).getJSONArray("data");
        assertEquals(2, entries.length());
        // Each entry's Status indexes array_iden_status, as the next test reads it.
        assertEquals("0", entries.getJSONObject(0).getString("Status"));
        assertEquals("2", entries.getJSONObject(1).getString("Status"));
    }

    @Test
    public void processingListsStatusesAndDeletes() throws Exception {
        String good = Base64.getEncoder().encodeToString(CollectedCardsTest.jpeg());
        call(HalloAPI.UPLOAD_CARD, new JSONObject().put("token", me).put("img_front", good).put("img_back", ""));
        // The middle upload's front is a fixed Base64 string, not the test JPEG.
        call(HalloAPI.UPLOAD_CARD, new JSONObject().put("token", me).put("img_front", "bm90IGFuIGltYWdl").put("img_back", ""));
        call(HalloAPI.UPLOAD_CARD, new JSONObject().put("token", me).put("img_front", good).put("img_back", ""));
        IdentificationActivity a = open(IdentificationActivity.class, new Intent(app(), IdentificationActivity.class).putExtra("is_mycard", false));
        ListView lv = a.findViewById(R.id.lv_card);
        // The processing list is loaded in the background and should show all three uploads.
        idleUntil(() -> lv.getAdapter().getCount() == 3);
        String[] status = a.getResources().getStringArray(R.array.array_iden_status);
        View unreadable = lv.getAdapter().getView(1, null, lv);
        // The middle upload is shown with the third status text.
        assertEquals(status[2], text(unreadable, R.id.tv_title));
        // The first row has no close button, while the middle row has one and deletes its upload
        // when clicked.
        assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_close).getVisibility());
        unreadable.findViewById(R.id.iv_close).performClick();
        idleUntil(() -> lv.getAdapter().getCount() == 2);

        shadowOf(lv).performItemClick(0);
        Intent detail = shadowOf(a).getNextStartedActivityForResult().intent;
        IdentificationDetailActivity d = open(IdentificationDetailActivity.class, detail);
        assertEquals(status[0], text(d, R.id.tv_status_msg));
        d.findViewById(R.id.ll_upload).performClick();
        // ll_upload opens the camera again for this entry.
        assertEquals(CameraActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        d.findViewById(R.id.ll_del).performClick();
        idleUntil(d::isFinishing);
        // The detail screen's result, passed back by hand, removes the entry from the list; the
        // gateway then holds only one upload.
        shadowOf(a).receiveResult(detail, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(1, call(HalloAPI.PROCESS_LIST, new JSONObject().put("token", me)).getJSONArray("data").length());
    }

    private static String text(View v, int id) {
        // Same as the Activity version, for list rows built by the adapter.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesMoveSelectedCards() throws Exception {
        collect("Ned", "0");
        collect("Ola", "0");
        // Puts the member's cards into preferences, which the category screen counts from.
        HalloSP.setAllCardsList(app(), com.zenmeza.hallo.util.HalloUtil.getPostFromGateway(HalloAPI.CARD_DETAIL,
                new JSONObject().put("token", me).put("cid", "").toString()));
        CategoryActivity c = open(CategoryActivity.class, new Intent(app(), CategoryActivity.class));
        ListView rows = c.findViewById(R.id.lv_category);
        // Each row shows a category name with its card count: the total, cards with no category,
        // then Clients.
        assertEquals("All (2)", rows.getAdapter().getItem(0));
        assertEquals("No category (2)", rows.getAdapter().getItem(1));
        assertEquals("Clients (0)", rows.getAdapter().getItem(2));

        // Opens the move screen for the cards without a category.
        shadowOf(rows).performItemClick(1);
        Intent move = shadowOf(c).getNextStartedActivityForResult().intent;
        CategoryMoveActivity m = open(CategoryMoveActivity.class, move);
        m.findViewById(R.id.tv_ok).performClick();
        // OK with no card selected only shows a toast.
        assertEquals(m.getString(R.string.select_move_card), ShadowToast.getTextOfLatestToast());
        shadowOf((ListView) m.findViewById(R.id.lv_card)).performItemClick(0);
        m.findViewById(R.id.tv_ok).performClick();
        // The first dialog item moves the selected card to Clients.
        choose(0);
        idleUntil(m::isFinishing);
        shadowOf(c).receiveResult(move, Activity.RESULT_OK, null);
        // The counts refresh after the result: Clients goes up to 1 and No category down to 1.
        idleUntil(() -> "Clients (1)".equals(rows.getAdapter().getItem(2)));
        assertEquals("No category (1)", rows.getAdapter().getItem(1));
    }
}
