/*
 * Walks the family disaster plan the way a user does, through the Taps helpers, and checks what
 * each step stored by leaving the plan and opening it again from the same toolkit. toolkit and
 * plan reach MakePlanView from MainView's menu. tasks opens the family page that a member tap
 * starts and fires its page-loaded callback; shown reads back the data handed to that page, and
 * link raises the page's internal links. AddressBook answers the contact queries, so a picked
 * contact always comes back with the same phone, postal and email rows.
 */
package com.garmerex.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.arc.wfa.R;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The family disaster plan, reached from MainView's toolkit: the first-use wizard, the family
 * page of each member, contacts typed in or picked from the address book, the evacuation point
 * with its map, the plan badge and the shared plan, all kept across launches.
 */
@RunWith(RobolectricTestRunner.class)
public class MakePlanViewTest {
	/** Native graphics, so that the badge image is really decoded. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wizardKeepsMemberTaskAndMeetingPlace() throws Exception {
		// true sets show_tutorial, so the plan opens in its wizard. Each Taps.menu(plan, 1) then
		// moves the wizard on by one step.
		Activity toolkit = toolkit(true);
		Activity plan = plan(toolkit);
		Taps.tap(plan, "Why make a plan?");
		Activity why = Taps.open(plan);
		assertEquals(7743, why.getIntent().getIntExtra("id", 0));
		// An external link whose target is the encoded internal makePlan link must start
		// MakePlanView again.
		link(why, "external/internal%3A%2F%2F%2FmakePlan%2Fshow");
		assertEquals(MakePlanView.class.getName(), shadowOf(why).getNextStartedActivity().getComponent().getClassName());

		Taps.menu(plan, 1);
		Taps.tap(plan, "Add family member");
		Taps.type("Ann");
		Taps.menu(plan, 1);
		Taps.tap(plan, "Add task");
		Taps.type("Water");
		Taps.menu(plan, 1);
		Taps.tap(plan, "Near home");
		Taps.type("Oak tree");
		// Three more steps pass the remaining wizard pages before the badge page appears.
		for (int i = 0; i < 3; i++) Taps.menu(plan, 1);
		// The badge image is taken as the second child of the group that holds the caption.
		ViewGroup won = (ViewGroup) Taps.find(plan.getWindow().getDecorView(), "You earned the plan badge!").getParent();
		// A non-null bitmap shows that the badge drawable was really decoded.
		assertNotNull(((BitmapDrawable) ((ImageView) won.getChildAt(1)).getDrawable()).getBitmap());
		Taps.menu(plan, 1);
		Taps.back(plan);

		// Run.text joins visible texts one per line, so "Ann\n1\n" is the member name followed by
		// her task count. The absence of "Next" shows the wizard is not shown again.
		String text = Run.text(plan(toolkit));
		assertTrue(text, text.contains("FAMILY\nAnn\n1\n") && text.contains("Near home\nOak tree\n") && !text.contains("Next"));
	}

	@Test
	public void familyPageEditsTasksAndMembersGo() throws Exception {
		// false clears show_tutorial, so the plan opens straight on its own page without the
		// wizard.
		Activity toolkit = toolkit(false);
		Activity plan = plan(toolkit);
		Taps.tap(plan, "Add family member");
		Taps.type("Bob");
		Activity tasks = tasks(plan);
		link(tasks, "addTask");
		Taps.type("Radio");
		// The new task's taskId is read from the data handed to the page, because links refer to
		// tasks by this id.
		int radio = shown(tasks).getJSONArray("tasks").getJSONObject(0).getInt("taskId");
		// A setItem/item:<taskId> link checks that task for the member whose page is open.
		link(tasks, "setItem/item:" + radio);
		leave(tasks, plan);
		Taps.tap(plan, "Add family member");
		Taps.type("Cy");
		// Cy's family page is opened and left without changes, so Cy keeps a count of 0.
		leave(tasks(plan), plan);
		Taps.back(plan);

		plan = plan(toolkit);
		assertTrue(Run.text(plan).contains("Bob\n1\n") && Run.text(plan).contains("Cy\n0\n"));
		Taps.tap(plan, "Bob");
		tasks = tasks(plan);
		// Checked ids are stored as strings, so the expected JSON array holds the id in quotes,
		// for example ["12"].
		assertEquals("[\"" + radio + "\"]", shown(tasks).getJSONObject("checkedItems").getJSONArray("items").toString());
		leave(tasks, plan);
		// Tapping with true on Bob opens a choice. Item 0 removes him, as the final check shows
		// only Cy under FAMILY.
		Taps.tap(plan, "Bob", true);
		Taps.choose(0);
		Taps.tap(plan, "Cy");
		tasks = tasks(plan);
		// With Bob removed, the family page opened from Cy must carry Cy's name and not the
		// removed member's.
		assertEquals("Cy", shown(tasks).getString("name"));
		leave(tasks, plan);
		Taps.back(plan);
		assertTrue(Run.text(plan(toolkit)).contains("FAMILY\nCy\n0\nAdd family member"));
	}

	/** Native graphics, so that the stored evacuation map is really read back from its file. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void contactsAndEvacuationPointEarnBadgeAndShare() throws Exception {
		// Registers AddressBook under the contacts authority, so every contact query the plan
		// makes is answered by its rows.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		Activity toolkit = toolkit(false);
		final Activity plan = plan(toolkit);
		Taps.tap(plan, "Add contact");
		// Item 1 of the add-contact choice opens a form for typing a contact in. For the
		// pet-friendly place below, item 0 starts an address-book pick instead.
		Taps.choose(1);
		Activity form = Taps.open(plan);
		// the keyboard is told that the name and email fields take text
		assertEquals(InputType.TYPE_CLASS_TEXT, Taps.find(form.getWindow().getDecorView(), "Name").getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals(InputType.TYPE_CLASS_TEXT, Taps.find(form.getWindow().getDecorView(), "Email").getInputType() & InputType.TYPE_MASK_CLASS);
		Taps.find(form.getWindow().getDecorView(), "Name").setText("Dee");
		// Done with only a name must be refused: an alert asks for a number and the form stays
		// open.
		Taps.done(form);
		assertEquals("You must provide a number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(form.isFinishing());
		// The alert is dismissed before the number is typed, so the second Done is the one that
		// succeeds.
		Taps.ok();
		Taps.find(form.getWindow().getDecorView(), "Phone").setText("555-0199");
		Taps.done(form);
		// The form's result is handed to the plan, as the system would on finish.
		Taps.result(form, plan);
		Taps.tap(plan, "Add pet-friendly place");
		Taps.choose(0);
		Intent pick = shadowOf(plan).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked uri ends in id 7, the id that AddressBook's contact row carries.
		shadowOf(plan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		Taps.tap(plan, "Add family member");
		Taps.type("Ann");
		Taps.tap(plan, "Near home");
		Taps.type("Oak tree");
		Taps.tap(plan, "Outside the neighborhood");
		Taps.type("School");
		// No toast has shown yet. One is expected only after the evacuation point completes the
		// plan and the badge id is stored.
		assertNull(ShadowToast.getLatestToast());

		Taps.tap(plan, "Add evacuation point");
		final Activity pickPlace = Taps.open(plan);
		Taps.find(pickPlace.getWindow().getDecorView(), "City, address or ZIP").setText("Los Angeles");
		pickPlace.findViewById(R.id.search).performClick();
		// The place search is answered off the main thread, so waitFor idles until the confirm
		// prompt shows.
		assertTrue(Run.waitFor(() -> Run.text(pickPlace).contains("Is this right?")));
		Taps.done(pickPlace);
		Taps.result(pickPlace, plan);
		assertTrue(Run.waitFor(() -> Run.text(plan).contains("Edit evacuation point")));
		// The stored badges string must contain 7753 once the evacuation point is set.
		assertTrue(plan.getSharedPreferences(plan.getPackageName(), 0).getString("badges", "").contains("7753"));
		assertTrue(ShadowToast.getLatestToast() != null);
		Taps.back(plan);

		Activity again = plan(toolkit);
		String text = Run.text(again);
		assertTrue(text, text.contains("Dee\n555-0199") && text.contains("Pet Inn\n555-0100") && text.contains("Edit evacuation point"));
		Taps.tap(again, "Dee");
		TextView number = Taps.find(Taps.open(again).getWindow().getDecorView(), "Phone");
		assertEquals("555-0199", number.getText().toString());
		// On the reopened form, the stored phone number shows but cannot be edited.
		assertFalse(number.isEnabled());
		Taps.tap(again, "Share my plan");
		// Share starts a chooser; the send intent with the text is wrapped in its EXTRA_INTENT.
		Intent send = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String shared = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The shared text lists both contacts and a map query at the coordinates the Los Angeles
		// search returned.
		assertTrue(shared, shared.contains("Name: Dee\nPhone: 555-0199") && shared.contains("Name: Pet Inn\nPhone: 555-0100")
				&& shared.contains("https://maps.google.com/?q=34.0522,-118.2437"));
	}

	/** MainView's toolkit, on a device where the plan's wizard has (not) been run. */
	static Activity toolkit(boolean firstUse) throws Exception {
		Activity main = Taps.main();
		// commit writes synchronously, so the flag is stored before the toolkit opens the plan.
		main.getSharedPreferences(main.getPackageName(), 0).edit().putBoolean("show_tutorial", firstUse).commit();
		Taps.menu(main, R.id.menu_id_toolkit);
		return Taps.open(main);
	}

	static Activity plan(Activity toolkit) throws Exception {
		Taps.tap(toolkit, "Make a plan");
		return Taps.open(toolkit);
	}

	/** Opens the family page that the plan started, its template loaded as a WebView would. */
	static Activity tasks(Activity plan) throws Exception {
		ContactTasksView tasks = (ContactTasksView) Taps.open(plan);
		// Robolectric's WebView loads no pages, so the client's onPageFinished is called directly
		// with the last loaded url. shown() reads the script that the page evaluates after this.
		shadowOf(tasks.mWebView).getWebViewClient().onPageFinished(tasks.mWebView, shadowOf(tasks.mWebView).getLastLoadedUrl());
		return tasks;
	}

	/** Back from the family page, its result handed to the plan. */
	static void leave(Activity tasks, Activity plan) {
		Taps.back(tasks);
		Taps.result(tasks, plan);
	}

	/** What the page was last handed to show. */
	static JSONObject shown(Activity page) throws Exception {
		String js = shadowOf(((ContactTasksView) page).mWebView).getLastEvaluatedJavascript();
		// The script has the form loadData(<JSON string literal>). The wrapper and its closing
		// parenthesis are cut off, JSONTokener reads the quoted literal as a String, and that
		// string is parsed again. For example, loadData("{\"content\":{...}}") gives the inner
		// content object.
		return new JSONObject((String) new JSONTokener(js.substring("loadData(".length(), js.length() - 1)).nextValue()).getJSONObject("content");
	}

	/** Raises a link of the page, as a tap on it does. */
	static void link(Activity page, String path) {
		WebView view = ((com.garmerex.lib.view.ARCWebView) page).mWebView;
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "internal:///" + path);
	}

	/** The address book: one contact, Pet Inn, with a number, an address and an email. */
	public static class AddressBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The uri path picks the table: phones, postals and emails each give one row. Any
			// other path, the picked contact's included, gives the contact row with id 7 and a
			// phone flag of 1.
			String p = uri.getPath();
			String[][] rows = p.contains("phones") ? new String[][] { { Phone.NUMBER }, { "555-0100" } }
					: p.contains("postals") ? new String[][] { { StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.TYPE, StructuredPostal.STREET }, { "1 Elm St", "1", "Elm St" } }
					: p.contains("emails") ? new String[][] { { Email.DATA }, { "inn@pets.example" } }
					: new String[][] { { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER }, { "7", "Pet Inn", "1" } };
			// rows[0] holds the column names and rows[1] the only data row.
			MatrixCursor cursor = new MatrixCursor(rows[0]);
			cursor.addRow(rows[1]);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider ready. Only query is used, so the other methods
			// return empty values.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
