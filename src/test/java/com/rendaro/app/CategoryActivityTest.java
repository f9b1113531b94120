/*
 * Drives CategoryActivity under Robolectric against a StubServer that is started before each test,
 * on the port of api_base_url, and stopped after it, so every test begins with no categories.
 * Tests seed data through ApiClient.post, launch the screen, act through its buttons and dialogs,
 * then call settle to wait for the queued requests and read back what the server holds. This works
 * because ApiClient runs requests in order on one thread, so a GET queued after a seed or a save
 * returns only after those earlier requests.
 */
package com.rendaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendaro.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Taking the port from the resource URL makes ApiClient's requests reach this server.
		server = StubServer.start(new URL(app.getString(R.string.api_base_url)).getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void listsIncomeAndExpenseRows() throws Exception {
		// seed returns before its POST runs; the GET that launch's settle queues runs after both
		// posts, so the list is expected to show both rows.
		seed("Salary", "income");
		seed("Food", "expense");
		CategoryActivity activity = launch(null);
		ListView list = activity.findViewById(R.id.category_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// Rows are expected in the order the server stored them, with a down arrow for income and
		// an up arrow for expense.
		assertRow(list, 0, "↓", "Salary", "Income");
		assertRow(list, 1, "↑", "Food", "Expense");
	}

	@Test
	public void emptyListShowsEmptyView() throws Exception {
		CategoryActivity activity = launch(null);
		assertEquals(View.GONE, activity.findViewById(R.id.category_list).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
	}

	@Test
	public void addSavesCategoryAndRestartsWithItsIntent() throws Exception {
		CategoryActivity activity = launch(null);
		// Spinner position 1 is expected to be income, as the saved type confirms.
		save(activity, "Salary", 1);
		JSONObject saved = settle().getJSONObject(0);
		assertEquals("Salary", saved.getString("name"));
		assertEquals("income", saved.getString("type"));
		// Icon and color are not entered in the dialog, so these are the values the screen sends
		// by default.
		assertEquals("bi-tag", saved.getString("icon"));
		assertEquals("#6366F1", saved.getString("color"));
		assertEquals("Category added!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		// The screen refreshes by finishing and starting its own intent again; launching a new
		// instance with that intent shows the saved row.
		assertEquals(activity.getIntent(), restart);
		ListView list = launch(restart).findViewById(R.id.category_list);
		assertRow(list, 0, "↓", "Salary", "Income");
	}

	@Test
	public void addWithBlankNameSendsNothing() throws Exception {
		CategoryActivity activity = launch(null);
		// A name of only spaces is refused before any request, so settle finds the list still
		// empty and the screen stays open.
		save(activity, "   ", 0);
		assertEquals(0, settle().length());
		assertEquals("Enter category name", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void addRefusedShowsServerMessage() throws Exception {
		seed("Food", "expense");
		CategoryActivity activity = launch(null);
		// Same name as the seeded row: the server answers 400 with a message, the toast shows it,
		// and the list still holds one row.
		save(activity, "Food", 0);
		assertEquals(1, settle().length());
		assertEquals("Category already exists", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void deleteRemovesCategoryAndRestarts() throws Exception {
		seed("Food", "expense");
		CategoryActivity activity = launch(null);
		confirmDelete(activity);
		assertEquals(0, settle().length());
		assertEquals("Category deleted!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void deleteWithoutServerFails() throws Exception {
		seed("Food", "expense");
		CategoryActivity activity = launch(null);
		// Stopping after launch lets the list load first, so only the delete request fails and
		// reaches onError.
		server.stop(0);
		confirmDelete(activity);
		// settle's own GET also fails now; its onError releases the latch and the default body
		// lets settle return.
		settle();
		assertEquals("Failed!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backClosesScreen() throws Exception {
		CategoryActivity activity = launch(null);
		activity.findViewById(R.id.back_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noServerShowsConnectionFailed() throws Exception {
		// With no server the screen's first fetch fails; launch still returns because settle falls
		// back to its default body.
		server.stop(0);
		launch(null);
		assertEquals("Connection failed!", ShadowToast.getTextOfLatestToast());
	}

	/** Starts the screen with the given intent, or as the manifest's launcher does, and waits for its fetches. */
	private CategoryActivity launch(Intent intent) throws Exception {
		if (intent == null) {
			// A null intent means the package's launcher intent, and the assert checks that the
			// launcher is this screen.
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
		}
		CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	private void seed(String name, String type) throws Exception {
		ApiClient.post(app, "/api/categories", new JSONObject().put("name", name).put("type", type).toString(),
			new ApiClient.ApiCallback() {
				@Override public void onSuccess(String response) {}
				@Override public void onError(String error) {}
			});
	}

	/**
	 * Waits for every request made so far (they run in order on ApiClient's one thread), runs the
	 * callbacks they posted to the main looper, and returns the categories that the server holds.
	 */
	private JSONArray settle() throws Exception {
		// Runs main-looper tasks already pending, so any request they make is queued ahead of the
		// GET below.
		shadowOf(Looper.getMainLooper()).idle();
		// Default body for when the GET fails, so settle returns an empty array instead of
		// throwing.
		final String[] body = {"{\"data\":[]}"};
		final CountDownLatch done = new CountDownLatch(1);
		ApiClient.get(app, "/api/categories", new ApiClient.ApiCallback() {
			@Override public void onSuccess(String response) { body[0] = response; done.countDown(); }
			@Override public void onError(String error) { done.countDown(); }
		});
		// Fails the test if the GET has not answered within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Idling again only after the latch means every earlier request has finished, so all the
		// work their callbacks posted is there to run.
		shadowOf(Looper.getMainLooper()).idle();
		return new JSONObject(body[0]).getJSONArray("data");
	}

	/** Fills the add dialog with a name and the spinner's position of a type, then presses Save. */
	private void save(CategoryActivity activity, String name, int type) {
		activity.findViewById(R.id.add_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The form is read by child index, 0 the name field and 1 the type spinner, so reordering
		// the dialog's views breaks this helper.
		ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(name);
		((Spinner) form.getChildAt(1)).setSelection(type);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Presses the first row's delete icon, then Delete in the dialog that asks. */
	private void confirmDelete(CategoryActivity activity) {
		ListView list = activity.findViewById(R.id.category_list);
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		// Child 3 of a row is the delete icon, the same child assertRow checks for the bin glyph.
		row.getChildAt(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Row children by index: 0 the arrow, 1 the name, 2 the type badge, 3 the delete icon.
	 */
	private static void assertRow(ListView list, int position, String arrow, String name, String badge) {
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		assertEquals(arrow, ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals(name, ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals(badge, ((TextView) row.getChildAt(2)).getText().toString());
		assertEquals("🗑", ((TextView) row.getChildAt(3)).getText().toString());
	}
}
