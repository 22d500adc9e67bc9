/*
 * Robolectric tests of the photo flow, from the main map's camera item through PhotoActivity's
 * upload, and of a failed upload. The first test registers a camera activity and a media-store
 * provider so the capture intent resolves. It then writes a real JPEG where the capture intent
 * asked, delivers the camera result, drives PhotoActivity and hands its result back to
 * MainActivity. The second test starts PhotoActivity directly on a missing file.
 */
package com.lorrito.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends AppHost {
	/** The device's media scanner, which Android asks for the camera's file: it hands the file on as it is. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Returns a file URI for whatever path arrives in arg, under EXTRA_STREAM; the other
		 * provider methods return empty values.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void photoTakenAtTheFixIsUploadedWithItsCommentAndDrawnOnTheMap() throws Exception {
		// The stored address is wrapped in quotes; the assertion on the upload URL below expects
		// it without them, percent-encoded.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).edit()
				.putString("email", "\"rider@example.org\"").commit();
		MainActivity main = launch();
		fix(51.0520, 3.7190);
		// the device's camera app
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Capture";
		// Registers an activity for ACTION_IMAGE_CAPTURE so the package manager can resolve the
		// capture intent the camera item sends.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		click(main, R.id.action_camera);
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The file must exist before the result is delivered, because PhotoActivity decodes it for
		// the preview and uploads its bytes.
		FileOutputStream jpeg = new FileOutputStream(output.getPath());
		Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		jpeg.close();
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		drain();

		PhotoActivity photo = open(main, PhotoActivity.class);
		assertNotNull(((ImageView) photo.findViewById(R.id.imagePreview)).getDrawable());
		((EditText) photo.findViewById(R.id.editText1)).setText("Fresh tarmac");
		photo.findViewById(R.id.imageSave).performClick();
		drain();
		assertTrue(photo.isFinishing());
		// The id comes from the service's JSON reply carried in new_point, and the map item is
		// then looked up as my_point plus that id.
		String id = new JSONObject(shadowOf(photo).getResultIntent().getStringExtra("new_point")).getString("id");
		deliver(main, photo);
		assertEquals(51.0520, point(main, "my_point:" + id).getPoint().getLatitude(), 0.00001);
		assertTrue(asked("ecg-add-photo").get(0).contains("email=rider%40example.org"));
		// Fetches the detail page directly to confirm the comment reached the service.
		String page = Tool.getUrl(MainActivity.MyConfig.get("base_url") + "ajax.php?op=ecg-point-detail&id=my_point:" + id);
		assertTrue(page, page.contains("Fresh tarmac"));
	}

	@Test
	public void failedUploadSaysSoAndKeepsTheScreen() throws Exception {
		MainActivity.MyConfig.put("base_url", "http://mapservice.example/map/");
		MainActivity.MyConfig.put("email", "rider@example.org");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
				.putExtra("photoPath", "file:/no/such/photo.jpg");
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		photo.findViewById(R.id.imageSave).performClick();
		drain();
		assertEquals("The photo could not be uploaded, please retry later", ShadowToast.getTextOfLatestToast());
		assertFalse(photo.isFinishing());
		// No result was ever set, so the code stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());
	}
}
