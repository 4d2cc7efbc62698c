/*
 * Robolectric tests of the insurance documents screen, driven through HomeActivity against the
 * server from TestSupport.startServer. setUp logs in and stores a selected teen before the
 * activity is built; each test then opens the screen from the options menu and waits for the
 * progress dialog to close before reading the RecyclerView rows. A photo is picked either through
 * a real FilePickerActivity built from the captured intent, or by handing a SELECTED_PHOTOS result
 * straight to the activity. Viewing a row swaps in DocumentImage, and the bitmap's size shows
 * which picture was stored.
 */
package com.alviLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alviLia.activity.HomeActivity;
import com.alviLia.fragment.DocumentImage;
import com.alviLia.fragment.DocumentList;
import com.alviLia.fragment.InsuranceDocs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import droidninja.filepicker.FilePickerActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InsuranceDocsTest {

    private StubServer server;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server must be up before logIn, which posts to it. The selectedTeen preference is
        // committed before HomeActivity is built, so it is in place when the activity starts.
        server = TestSupport.startServer();
        TestSupport.logIn();
        TestSupport.prefs().edit().putString("selectedTeen", "Alice Smith").commit();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The fragment now in R.id.frame changes as the tests navigate, so it is looked up again on
     * every call.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** FamilyFirstEnhancements from the menu, then its insurance row; returns the list once the fetch is done. */
    private RecyclerView openInsuranceDocs() {
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        // Idling the main looper runs the fragment transaction, so the new screen has a view
        // before its insurance row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen().getView().findViewById(R.id.insurance_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shownList();
    }

    /** Waits for the progress dialog of the last request to close, then lays the rows out. */
    private RecyclerView shownList() {
        // getLatestDialog must already hold a dialog or this wait throws, so the wait relies on
        // the request's progress dialog having been shown.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = screen().getView().findViewById(R.id.recycler_view);
        // A RecyclerView creates child views only when laid out. A height of 2000 pixels leaves
        // room for every row, and the assertion checks this by comparing children with adapter
        // items.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
        return list;
    }

    /**
     * The child index equals the adapter position only because shownList lays out all rows from
     * the top.
     */
    private View row(RecyclerView list, int i) {
        return list.getChildAt(i);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id that Robolectric recorded for the ImageView's drawable, so it can be
     * compared with R.drawable ids.
     */
    private int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the view icon of the row and returns the bitmap DocumentImage shows. */
    private Bitmap view(View row) {
        row.findViewById(R.id.view).performClick();
        // Waits until DocumentImage has replaced the list and created its view. The cast assumes
        // the image is shown as a BitmapDrawable.
        TestSupport.waitUntil(() -> screen() instanceof DocumentImage && screen().getView() != null);
        ImageView shown = screen().getView().findViewById(R.id.documentimage);
        return ((BitmapDrawable) shown.getDrawable()).getBitmap();
    }

    @Test
    public void listsTheTypesAndViewsAStoredDocument() {
        RecyclerView list = openInsuranceDocs();
        // Row 0 is a card with a document: empty state, view visible and a delete icon. Row 1 is a
        // license without one: red No document, view hidden and an add icon.
        assertEquals(3, list.getChildCount());
        View card = row(list, 0), license = row(list, 1);
        assertEquals("Insurance Card", text(card, R.id.doctype));
        assertEquals("", text(card, R.id.docstate));
        assertEquals(View.VISIBLE, card.findViewById(R.id.view).getVisibility());
        assertEquals(R.drawable.deleteicon, image(card, R.id.addordelete));
        assertEquals("Driver License", text(license, R.id.doctype));
        assertEquals("No document", text(license, R.id.docstate));
        assertEquals(Color.RED, ((TextView) license.findViewById(R.id.docstate)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, license.findViewById(R.id.view).getVisibility());
        assertEquals(R.drawable.addicon, image(license, R.id.addordelete));

        // The stored card opens as an 8 by 8 bitmap, and back must return to InsuranceDocs.
        Bitmap shown = view(card);
        assertEquals(8, shown.getWidth());
        assertEquals(8, shown.getHeight());
        screen().getView().findViewById(R.id.back).performClick();
        TestSupport.waitUntil(() -> screen() instanceof InsuranceDocs);
    }

    @Test
    public void uploadsAPickedPhotoThatCanThenBeViewed() throws Exception {
        // The picture and its size hint are made before the pick, so the later view can show 12 by
        // 6.
        File jpeg = picture("license.jpg", 12, 6);
        RecyclerView list = openInsuranceDocs();
        row(list, 1).findViewById(R.id.addordelete).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity is paused and stopped, as it would be while the picker covers it.
        controller.pause().stop();

        // The picker is built from the same intent HomeActivity sent. Its first content child is
        // taken as the file list, and position 0 is clicked.
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        files.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(jpeg.getAbsolutePath(), result.getStringArrayListExtra("SELECTED_PHOTOS").get(0));

        // Restarting, delivering the result and then resuming follows the order of a return from
        // the picker. shownList then waits for the request the result starts.
        controller.restart();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        controller.resume();
        list = shownList();
        assertEquals(3, list.getChildCount());
        assertEquals("Driver License", text(row(list, 1), R.id.doctype));
        assertEquals("", text(row(list, 1), R.id.docstate));
        assertEquals(R.drawable.deleteicon, image(row(list, 1), R.id.addordelete));
        // A size of 12 by 6 shows that row 1 now holds the picked file, not an 8 by 8 image.
        Bitmap shown = view(row(list, 1));
        assertEquals(12, shown.getWidth());
        assertEquals(6, shown.getHeight());
    }

    @Test
    public void aCancelledPickLeavesTheRowsWorking() {
        RecyclerView list = openInsuranceDocs();
        row(list, 1).findViewById(R.id.addordelete).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        controller.resume();

        ((InsuranceDocs) screen()).selecteddocid = -1;
        row(list, 1).findViewById(R.id.addordelete).performClick();
        assertEquals(FilePickerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(2, ((InsuranceDocs) screen()).selecteddocid);
        // Row 0 still opens its 8-pixel-wide image after the cancelled pick.
        assertEquals(8, view(row(list, 0)).getWidth());
    }

    @Test
    public void aStatusFalseReplyShowsNoRows() {
        // With a wrong authcode the reply carries status false and the list has no rows;
        // shownList's count check still holds with zero items.
        TestSupport.prefs().edit().putString("authcode", "wrong").commit();
        RecyclerView list = openInsuranceDocs();
        assertTrue(((InsuranceDocs) screen()).response.contains("\"status\":\"false\""));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void documentListPostsToTheServerAndKeepsTheReply() {
        // DocumentList.response is static, so it is cleared first; otherwise a reply kept from an
        // earlier test could end the wait at once.
        DocumentList.response = "";
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        TestSupport.waitUntil(() -> DocumentList.response.contains("documents"));
        assertTrue(DocumentList.response.contains("\"docType\":\"Insurance Card\""));
        TestSupport.assertAuthcodeNotLogged();
    }

    /** Writes a JPEG of that size into the device's Pictures folder. */
    private static File picture(String name, int width, int height) throws Exception {
        File jpeg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        // mkdirs covers a Pictures folder that does not exist yet. A blank bitmap of the given
        // size is written as a JPEG at quality 90.
        jpeg.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Robolectric's MediaStore.Images.Media.getBitmap reads no file: it makes a bitmap of the size hinted for the uri.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(jpeg), width, height);
        return jpeg;
    }

    /** Taps add on the row and hands back a JPEG of that size from the Pictures folder, as the picker does. */
    private void pick(RecyclerView list, int i, String name, int width, int height) throws Exception {
        // This skips the picker activity: it delivers a result holding the one path, then idles so
        // the activity handles it.
        File jpeg = picture(name, width, height);
        row(list, i).findViewById(R.id.addordelete).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>();
        paths.add(jpeg.getAbsolutePath());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailedUploadThenSendsTheNextPickedPhoto() throws Exception {
        RecyclerView list = openInsuranceDocs();
        // The good authcode is saved after the list has loaded, so it can be put back once the
        // upload has failed.
        String authcode = TestSupport.prefs().getString("authcode", "");
        TestSupport.prefs().edit().putString("authcode", "wrong").commit();
        // With the wrong authcode the 12 by 6 upload fails, and row 1 keeps No document.
        pick(list, 1, "first.jpg", 12, 6);
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No document", text(row(list, 1), R.id.docstate));

        // Once the authcode is restored the 10 by 4 photo is sent. A view width of 10 rather than
        // 12 shows the second pick was stored, not the first.
        TestSupport.prefs().edit().putString("authcode", authcode).commit();
        pick(list, 1, "second.jpg", 10, 4);
        list = shownList();
        assertEquals(10, view(row(list, 1)).getWidth());
    }
}
