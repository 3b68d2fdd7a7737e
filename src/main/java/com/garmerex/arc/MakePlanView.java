/*
 * Builds and runs the family emergency plan screen: sections for family members and their tasks,
 * two meeting points, out-of-town, pet-hotel and other important contacts, an evacuation point,
 * and a share action. On the first visits mTutorialIndex walks a fixed array of TutorialStep
 * objects, each of which clears the content and builds one section; the Next menu item, Back and a
 * progress bar drive these steps. Later visits build every section at once. The contact and family
 * lists load lazily from CacheManager files, change through dialogs and through activity results
 * keyed by request codes, and are written back in onStop, while meeting points live in shared
 * preferences. Achievement criteria keys are marked as each section gets filled in.
 */
package com.garmerex.arc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.alerts.AddMonitoredLocationActivity;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.Debug;
import com.garmerex.lib.manager.AchievementManager;
import com.garmerex.lib.manager.SQLiteManager;
import com.garmerex.lib.manager.StatsManager;
import com.garmerex.lib.view.ARCListView;
import com.garmerex.lib.view.AspectRatioImageView;
import com.garmerex.model.GeoLocation;
import com.garmerex.obj.MapPoint;
import com.garmerex.obj.PageExtras;
import com.garmerex.obj.Person;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import x.lib.AsyncHttpClient;
import x.lib.AsyncHttpResponse;
import x.lib.CacheManager;
import x.lib.Dimension;
import x.ui.XUIMenuButton;
import x.ui.XUIMenuButtonGroup;

/**
 * Each section is an XUIMenuButtonGroup returned by addList. Setup methods insert data rows at
 * index 0, so the rows sit above the trailing add row and, during the tutorial, the description;
 * this is why later insert positions are counted back from the end of a group.
 */
public class MakePlanView extends ARCListView {

	/**
	 * Request codes for the evacuation location picker and the family task editor. Neither has the
	 * 0x100 or 0x200 bit set, so onActivityResult never sends them down the contact branch.
	 */
	public static final int EVACUATION_REQUEST = 1;
	public static final int USER_TASKS_REQUEST = 2;
	
	/**
	 * Bit flags tested in onActivityResult. A code with 0x100 set came from the address-book
	 * picker, and one with 0x200 set came from CreateContactView; the low bits then pick the list
	 * the contact joins.
	 */
	public static final int SELECT_CONTACT_MASK = 0x100;
	public static final int CREATE_CONTACT_MASK = 0x200;
	
	/**
	 * For example, 0x103 & 0x100 equals 0x100, so a hotel pick is read from the contacts provider,
	 * while 0x203 & 0x200 equals 0x200, so a created hotel contact is taken from the result
	 * extras.
	 */
	public static final int SELECT_HOTEL_CONTACT_REQUEST = 0x103;
	public static final int CREATE_HOTEL_CONTACT_REQUEST = 0x203;
	
	public static final int SELECT_OOT_CONTACT_REQUEST = 0x101;
	public static final int CREATE_OOT_CONTACT_REQUEST = 0x201;
	
	public static final int SELECT_IMPORTANT_CONTACT_REQUEST = 0x102;
	public static final int CREATE_IMPORTANT_CONTACT_REQUEST = 0x202;
	
	/**
	 * Section groups are kept in fields so later dialogs and results can insert or remove rows in
	 * the right list. Each setup method reassigns its group, except that setupFamilyMembers reuses
	 * mFamilyResponsibilities while it is non-null.
	 */
	private XUIMenuButtonGroup mEvacLocations;
	private XUIMenuButtonGroup mFamilyResponsibilities;
	private XUIMenuButtonGroup mFamilyTasks;
	private XUIMenuButtonGroup mOutOfTownContactsGroup;
	private XUIMenuButtonGroup mHotelContactsGroup;
	private XUIMenuButtonGroup mImportantContactsGroup;
	
	/**
	 * Meeting-point rows, kept so that addMeetingPoints can update their description text after a
	 * save.
	 */
	private View mHomeMeetingPoints;
	private View mHoodMeetingPoints;
	
	private AchievementManager mAchievementManager;
	private LayoutInflater mLayoutInflater;
	private CacheManager mCacheManager;
	private SharedPreferences mPreferences;

	/**
	 * The last chosen evacuation point, set from the cache or from an evacuation result;
	 * createSharePlan adds a map link only when it is non-null.
	 */
	private MapPoint mEvacPoint;
	/**
	 * Tutorial steps in display order. Once the tutorial has started, mTutorialIndex indexes into
	 * this array.
	 */
	private TutorialStep [] methodsToCall;
	
	/**
	 * Progress bar stub shown above the content during the tutorial; setProgress resizes its two
	 * weighted images.
	 */
	private View mProgress;
	
	/**
	 * Plan lists that the setup methods load lazily from cache files and that onStop writes back.
	 * Rows carry the same Person objects as tags, so a delete passes the tagged Person to remove.
	 */
	private ArrayList<Person> mUserResponsibilities;
	private ArrayList<Person> mOutOfTownContacts;
	private ArrayList<Person> mHotelContacts;
	private ArrayList<Person> mImportantContacts;
	
	/**
	 * -2 means the full plan with no tutorial, -1 means the tutorial has started but only the
	 * intro shows, and 0 to 6 index the current step. Setup methods add description text only
	 * above -1, and setupFamilyMembers shows task counts only at -2.
	 */
	public int mTutorialIndex = -2; 
	
	
	@Override
	public void initialize() {
		// The database is opened only to look up this page's achievement details and is closed at
		// the end of initialize.
		SQLiteManager db = new SQLiteManager(this);
		PageExtras extras = db.getPageDetails("Make a Plan", "Quiz");
		
		StatsManager.registerPage("Make a plan", this);
		
		// These criteria keys must match the action names passed later to addAction; for example,
		// "meeting_" + 1 gives "meeting_1". LinkedHashMap keeps the keys in insertion order.
		LinkedHashMap<String, Boolean> criteria = new LinkedHashMap<String, Boolean>();
		criteria.put("family", 		false);
		criteria.put("meeting_1", 	false);
		criteria.put("meeting_2", 	false);
		criteria.put("outoftown", 	false);
		criteria.put("evac",	  	false);

		mLayoutInflater = getLayoutInflater();
		// The cache manager reads and writes the plan lists, the evacuation map point and the map
		// image by file name.
		mCacheManager = new CacheManager(this, getPackageName(), true);
		// The shared preferences hold the show_tutorial flag and the two meeting-point texts.
		mPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		mAchievementManager = new AchievementManager(this);
		
		// Without page details, no achievement id, name or criteria are set on the manager, though
		// addAction is still called later.
		if(extras != null) {
			mAchievementManager.setAchievementId(extras.id);
			mAchievementManager.setAchievementName(extras.pageName);
			mAchievementManager.setAchievementCriteria(criteria, false);
		}
		
		setTitle(getString("PlanTitle"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		ImageView getStartedImage = new ImageView(this);
		getStartedImage.setImageResource(R.drawable.getstarted);
		getStartedImage.setPadding(10, 10, 10, 10);
		getStartedImage.setAdjustViewBounds(true);
		// Clicking the get-started image goes through onListItemClicked(R.id.get_started) to
		// nextTutorial, which runs the first step.
		getStartedImage.setOnClickListener(createClickListener(R.id.get_started));
		getStartedImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		View descriptionView = mLayoutInflater.inflate(R.layout.common_list_item, null);
		((TextView)descriptionView.findViewById(R.id.title)).setText(getString("PlanWhyMakeAPlan"));
		descriptionView.setOnClickListener(createClickListener(R.id.why_make_plan));
		
		refreshTextViewSizes((ViewGroup)descriptionView);
		
		// The intro list, holding the image and the why-make-a-plan row, is added before any plan
		// section.
		View startPlanList = addList("", getStartedImage, descriptionView);
		startPlanList.setPadding(0, 0, 0, 0);
		startPlanList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		
		// The preference stays true until the last tutorial step commits false, so the tutorial
		// runs on every visit until it is finished.
		if(mPreferences.getBoolean("show_tutorial", true)) {
			mTutorialIndex = -1;
			
			startTutorial();

		} else {
			
			// Returning users get every section at once, with the get-started image hidden since
			// there is no tutorial to start.
			mTutorialIndex = -2;
			
			getStartedImage.setVisibility(View.GONE);
			
			setupFamilyMembers();
			setupMeetingPoints();
			setupTownContacts();
			setupEvacPoints();
			setupPetHotels();
			setupImportantContacts();
			
			View share = mLayoutInflater.inflate(R.layout.common_list_item, null);
			((TextView)share.findViewById(R.id.title)).setText(getString("PlanShareText"));
			share.setOnClickListener(createClickListener(R.id.share_plan));
			// The share row closes the full plan, the same as in the last tutorial step.
			addList(getString("PlanTitle7"), share);
			
			refreshTextViewSizes();
		}
		
		db.close();
	}

	/**
	 * Applies refreshTextViewSizes to the activity's whole content view; it is used after a step
	 * rebuilds several sections.
	 */
	public void refreshTextViewSizes() { refreshTextViewSizes((ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content)); }
	
	/**
	 * Builds the step array and shows the progress bar at its start. No step runs until
	 * nextTutorial is called from the get-started image or the Next item.
	 */
	private void startTutorial() {
		
		mProgress = getLayoutInflater().inflate(R.layout.common_progress_stub, null);
		// The stub is added at child index 0 of the content view's parent, so the bar sits above
		// the content rather than inside it.
		mProgress.setVisibility(View.VISIBLE);
		
		((ViewGroup)findViewById(R.id.content_view).getParent()).addView(mProgress, 0);
		
		// Each step clears the content before it builds its section, so moving forward or back
		// shows only that step's section.
		methodsToCall = new TutorialStep[] {
				new TutorialStep() { // Set up Family
					@Override
					public void invoke() {
						clearContent();
						setupFamilyMembers();
						refreshTextViewSizes();
					}
				},
				
				new TutorialStep() { // Set up tasks
					@Override
					public void invoke() {
						clearContent();
						// Nulling the group makes the next setupFamilyMembers call build a new
						// group through addList, rather than trimming rows from the group that was
						// just cleared.
						mFamilyResponsibilities = null;
						setupFamilyTasks();
						refreshTextViewSizes();
					}
				},
				
				new TutorialStep() { // Meeting points
					@Override
					public void invoke() {
						clearContent();
						setupMeetingPoints();
						refreshTextViewSizes();
					}
				},
				
				new TutorialStep() { // Contacts (OOT)
					@Override
					public void invoke() {
						clearContent();
						setupTownContacts();
						refreshTextViewSizes();
					}
				},
				
				new TutorialStep() { // Evacuation 
					@Override
					public void invoke() {
						clearContent();
						setupEvacPoints();
						refreshTextViewSizes();
					}
				},
				
				new TutorialStep() { // Complete
					@Override
					public void invoke() {
						clearContent();
						completeTutorial();
						refreshTextViewSizes();
					}
				},
				
				new TutorialStep() { // Set up rest of stuff
					@Override
					public void invoke() {
						// The last step sets -2 before it rebuilds, so the setup methods leave out
						// descriptions and show task counts. It also commits the flag so that
						// initialize skips the tutorial from then on.
						mTutorialIndex = -2;
						mPreferences.edit().putBoolean("show_tutorial", false).commit();
						clearContent();
						
						setupFamilyMembers();
						setupMeetingPoints();
						setupTownContacts();
						setupEvacPoints();
						setupPetHotels();
						setupImportantContacts();
						
						View share = mLayoutInflater.inflate(R.layout.common_list_item, null);
						((TextView)share.findViewById(R.id.title)).setText(getString("PlanShareText"));
						share.setOnClickListener(createClickListener(R.id.share_plan));
						addList(getString("PlanTitle7"), share);
						
						// Next is hidden because no step follows this one.
						nextItem.setVisible(false);
						
						// The progress bar was already hidden by completeTutorial, and this keeps
						// it hidden for the full plan.
						mProgress.setVisibility(View.GONE);
						
						refreshTextViewSizes();
					}
				}
		};
		
		// The max is the last step index, 6 for seven steps. setProgress(0, 6) works out a width
		// of 0, which is raised to 1.
		setProgress(0, methodsToCall.length-1);
		
	}
	
	/**
	 * Builds the task section. For each family member it adds a member row, an add-task row and
	 * one row per existing task, all in a new mFamilyTasks group under an instructions header.
	 */
	public void setupFamilyTasks() {
		
		// Same lazy load as in setupFamilyMembers: a missing cache file, or a read that returns
		// null, gives an empty list.
		if(mUserResponsibilities == null) {
			if(mCacheManager.fileExists("plan_user_tasks")) {
				mUserResponsibilities = (ArrayList<Person>)mCacheManager.readFile("plan_user_tasks");
				
				if (mUserResponsibilities == null) mUserResponsibilities = new ArrayList<Person>();
				
			} else {
				mUserResponsibilities = new ArrayList<Person>();
			}
		}
		
		TextView instructionsView = new TextView(this);
		instructionsView.setGravity(Gravity.CENTER_HORIZONTAL);
		instructionsView.setText(getString("AddFamilyTasks"));
		instructionsView.setPadding(20, 20, 20, 20);
		instructionsView.setTextColor(0xFF333333);
		instructionsView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		mFamilyTasks = (XUIMenuButtonGroup)addList("Family Members", instructionsView);
		
		// Each member row is inserted at index 0 and its other rows at index 1. The last member in
		// the list therefore ends up first, with its tasks between its row and its add-task row.
		for(int i = 0; i < mUserResponsibilities.size(); i++ ) {
			final View vw2;
			final Person contact = mUserResponsibilities.get(i);
			
			vw2 = mLayoutInflater.inflate(R.layout.common_plan_users, null);
			// The Person tag lets addFamilyMemberTask find the member, and the row itself gives
			// the position for the new task.
			vw2.setTag(R.id.tag_data, contact);
			
			((TextView)vw2.findViewById(R.id.text)).setText(contact.userName);
			vw2.findViewById(R.id.count).setVisibility(View.GONE); // Currently hiding the number of tasks
			
			vw2.findViewById(R.id.add_icon).setVisibility(View.VISIBLE);
			vw2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addFamilyMemberTask(v);
				}
			});
			
			mFamilyTasks.addMenuButton((XUIMenuButton)vw2, 0);
			
			final XUIMenuButton addTaskRow = (XUIMenuButton)mLayoutInflater.inflate(R.layout.common_plan_tasks, null);
			((TextView)addTaskRow.findViewById(R.id.text)).setText(getString("MakePlanAddTaskText"));
			addTaskRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the member row, not this add-task row, because addFamilyMemberTask
					// reads the Person tag from the view it gets and inserts the task just below
					// that view.
					addFamilyMemberTask(vw2);
				}
			});
			
			mFamilyTasks.addMenuButton(addTaskRow, 1);
			
			// List out each task
			// - Task
			
			Set<Integer> taskKeys = contact.tasks.keySet();
			Iterator<Integer> taskIterator = taskKeys.iterator();

			// Tasks come in whatever order the tasks map's key set gives. Each one is inserted at
			// index 1, so a later task lands above the earlier ones.
			while(taskIterator.hasNext()) {
				Integer key = taskIterator.next();
				Person.Task task = contact.tasks.get(key);
				
				XUIMenuButton taskView = (XUIMenuButton)mLayoutInflater.inflate(R.layout.common_plan_tasks, null);
				((TextView)taskView.findViewById(R.id.text)).setText(task.task+"");
				mFamilyTasks.addMenuButton(taskView, 1);
			}
			
			
		}
		
	}
	
	/**
	 * Shows the finished step: it relabels Next, hides the progress bar, and adds the completion
	 * text, a share row and the earned badge. It then saves the family tasks and records a
	 * completed-page stat.
	 */
	private void completeTutorial() { 
		nextItem.setTitle("done");
		mProgress.setVisibility(View.GONE);
		
		// Forces the final step's setupFamilyMembers call to build a fresh group through addList.
		mFamilyResponsibilities = null;

		LinearLayout ll = new LinearLayout(this);
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(16);
		tv.setText(getString("MakePlanCompleteDescription"));
		
		
		ll.addView(tv);
		ll.setPadding(20, 20, 20, 20);
		addList("", ll);
		
		View share = mLayoutInflater.inflate(R.layout.common_list_item, null);
		((TextView)share.findViewById(R.id.title)).setText(getString("PlanShareText"));
		share.setOnClickListener(createClickListener(R.id.share_plan));
		addList(getString("PlanShareHeader"), share);
		
		LinearLayout limitedLayout = new LinearLayout(this);
		limitedLayout.setOrientation(LinearLayout.VERTICAL);
		limitedLayout.setPadding(0, 10, 0, 0);
		
		TextView wonAchievement = new TextView(this);
		wonAchievement.setText(getString("PlanWonAcheivement")); 
		wonAchievement.setTextSize(16);
		wonAchievement.setGravity(Gravity.CENTER_HORIZONTAL);
		
		limitedLayout.addView(wonAchievement);
		
		// Badge width and height both come from Dimension's ratio methods given 328, so the badge
		// scales with the screen.
		Dimension dimension = new Dimension(this);
		
		ImageView badge = new ImageView(this);
		badge.setImageBitmap(mAchievementManager.getBadge(
				(int)dimension.getWidthFromRatio(328),
				(int)dimension.getHeightFromRatio(328))
		); 
		
		limitedLayout.addView(badge);

		
		addContentView(limitedLayout);
		
		// Saves the tasks entered during the tutorial before the final step rebuilds the plan from
		// the list.
		mCacheManager.addFile("plan_user_tasks", mUserResponsibilities);
		
		StatsManager.registerPage("Make a plan : completed", getApplicationContext());
	}
	
	/**
	 * Shows Next and, while a step remains, moves the bar and runs the next step. From -1 it calls
	 * setProgress(1, 6), giving a width of 16 (100f / 6 * 1 truncated), and runs step 0. At the
	 * last index it only shows Next.
	 */
	private void nextTutorial() {
		
		nextItem.setVisible(true);
		
		if(mTutorialIndex + 1 < methodsToCall.length) {
			setProgress(mTutorialIndex + 2, methodsToCall.length-1);
			methodsToCall[++mTutorialIndex].invoke();
		}
	}
	
	/**
	 * Steps back only from index 1 or higher, so step 0 is the earliest step. From index 2 it
	 * calls setProgress(2, 6), giving a width of 33, and reruns step 1, whose invoke rebuilds that
	 * section from current data.
	 */
	private void previousTutorial() {
		if(mTutorialIndex - 1 > -1) {
			setProgress(mTutorialIndex, methodsToCall.length-1);
			methodsToCall[--mTutorialIndex].invoke();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back moves to the previous step from index 1 upward. From step 0, the intro or the full
		// plan, it leaves the screen as usual.
		if(mTutorialIndex > 0) {
			previousTutorial();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * The Next action item, assigned in onCreateOptionsMenu; its item id 1 is what
	 * onMenuItemSelected matches.
	 */
	MenuItem nextItem;
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The menu is cleared first so that only one Next item exists each time the menu is
		// rebuilt.
		menu.clear();
		nextItem = menu.add(Menu.NONE, 1, Menu.NONE, getString("Next")); 
		nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		nextItem.setVisible(true);
		
		
		// Next stays hidden in the full plan, at -2, and shows at the intro and during steps.
		if(mTutorialIndex < -1) {
			nextItem.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Builds the other important contacts section from the cached list, with an add row and, below
	 * nothing else, one row per contact showing its name and phone number.
	 */
	private void setupImportantContacts() {
		
		// The list loads once per activity instance. A missing file or a null read leaves an empty
		// list, so the loop and later adds can use it.
		if(mImportantContacts == null) {
			mImportantContacts = new ArrayList<Person>();
	
			if(mCacheManager.fileExists("plan_important_contacts")) {
				mImportantContacts = (ArrayList<Person>)mCacheManager.readFile("plan_important_contacts");
				
				if(mImportantContacts == null) mImportantContacts = new ArrayList<Person>();
				
			}
		}
		
		View addImportantContactView = mLayoutInflater.inflate(R.layout.common_list_item, null);
		((ImageView)addImportantContactView.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_add);
		addImportantContactView.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		
		((TextView)addImportantContactView.findViewById(R.id.title)).setText(getString("PlanAddOtherText"));
		addImportantContactView.setOnClickListener(createClickListener(R.id.add_other_contact));
		
		mImportantContactsGroup = (XUIMenuButtonGroup) addList(getString("PlanTitle6"), addImportantContactView);
		
		for(int i = 0; i < mImportantContacts.size(); i++ ) {
			final Person contact = mImportantContacts.get(i);
			final View vw2 = mLayoutInflater.inflate(R.layout.common_list_item, null);
			
			
			((TextView)vw2.findViewById(R.id.title)).setText(contact.userName);
			
			((TextView)vw2.findViewById(R.id.description)).setText(contact.phoneNumber);
			vw2.findViewById(R.id.description).setVisibility(View.VISIBLE);
			
			// The plain tag holds the Person that the click listener opens and that the long-click
			// delete removes from mImportantContacts.
			vw2.setTag(contact);
			
			vw2.setOnLongClickListener(createLongClickListener(mImportantContactsGroup, mImportantContacts));
			vw2.setOnClickListener(createContactClickListener());
			
			// Index 0 puts each contact above the add row, so the rows show in reverse list order.
			mImportantContactsGroup.addMenuButton((XUIMenuButton) vw2, 0);
			
		}
		
		refreshTextViewSizes(mImportantContactsGroup);
		
	}
	
	/**
	 * Same pattern as the important contacts, for the pet hotel list cached as
	 * plan_hotel_contacts, with its own add text and section title.
	 */
	private void setupPetHotels() {
		
		
		if(mHotelContacts == null) {
			mHotelContacts = new ArrayList<Person>();

			if(mCacheManager.fileExists("plan_hotel_contacts")) {
				mHotelContacts = (ArrayList<Person>)mCacheManager.readFile("plan_hotel_contacts");
				
				if (mHotelContacts == null) mHotelContacts = new ArrayList<Person>();
				
			}
		}
		
		View addHotelContactView = mLayoutInflater.inflate(R.layout.common_list_item, null);
		((ImageView)addHotelContactView.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_add);
		addHotelContactView.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		((TextView)addHotelContactView.findViewById(R.id.title)).setText(getString("PlanAddPetText"));

		
		addHotelContactView.setOnClickListener(createClickListener(R.id.add_hotel));
		
		mHotelContactsGroup = (XUIMenuButtonGroup) addList(getString("PlanTitle5"), addHotelContactView);
		
		for(int i = 0; i < mHotelContacts.size(); i++ ) {
			final Person contact = mHotelContacts.get(i);
			View vw2 = mLayoutInflater.inflate(R.layout.common_list_item, null);
			((TextView)vw2.findViewById(R.id.title)).setText(contact.userName);
			
			((TextView)vw2.findViewById(R.id.description)).setText(contact.phoneNumber);
			vw2.findViewById(R.id.description).setVisibility(View.VISIBLE);
			vw2.setTag(contact);
			vw2.setOnLongClickListener(createLongClickListener(mHotelContactsGroup, mHotelContacts));
			vw2.setOnClickListener(createContactClickListener());
			
			mHotelContactsGroup.addMenuButton((XUIMenuButton) vw2, 0);
		}
		
		refreshTextViewSizes(mHotelContactsGroup);

		
	}
	
	/**
	 * Builds the evacuation section: an add row, a description during the tutorial and, if a map
	 * image was cached, that image above them with the add row relabelled for editing.
	 */
	private void setupEvacPoints() {
		
		
		View addEvacContactView = mLayoutInflater.inflate(R.layout.common_list_item, null);
		((ImageView)addEvacContactView.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_add);
		addEvacContactView.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		((TextView)addEvacContactView.findViewById(R.id.title)).setText(getString("PlanAddEvacPoint"));
		addEvacContactView.setOnClickListener(createClickListener(R.id.add_evac));
		
		// Descriptions appear only when mTutorialIndex is 0 or more, that is during a tutorial
		// step.
		if(mTutorialIndex > -1) {
			TextView description = new TextView(this);
			description.setGravity(Gravity.CENTER_HORIZONTAL);
			description.setText(getString("MakePlanEvacDescription"));
			description.setPadding(20, 20, 20, 20);
			description.setTextColor(0xFF333333);
			description.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			mEvacLocations = (XUIMenuButtonGroup)addList(getString("PlanTitle4"), addEvacContactView, description);
		} else {
			mEvacLocations = (XUIMenuButtonGroup)addList(getString("PlanTitle4"), addEvacContactView);
		}
		
		// A cached map point marks the evac criterion and restores mEvacPoint, so sharing works
		// without picking the point again.
		if(mCacheManager.fileExists("evac_map_point")) {
			mAchievementManager.addAction("evac");
			mEvacPoint = (MapPoint)mCacheManager.readFile("evac_map_point");
		}
		
		// The image file is written by the evacuation result handler, which stores the downloaded
		// bytes under evac_point.
		if(mCacheManager.fileExists("evac_point")) {
			Bitmap mapBit = mCacheManager.readImage("evac_point");
			
			XUIMenuButton aspectRatioWrapper = new XUIMenuButton(getBaseContext());
			
			
			FrameLayout inputView = new FrameLayout(getBaseContext());
			AspectRatioImageView evacImageView = new AspectRatioImageView(getBaseContext());
			FrameLayout.LayoutParams params  = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			evacImageView.setLayoutParams(params);
			evacImageView.setImageBitmap(mapBit);
			
			inputView.addView(evacImageView);
			aspectRatioWrapper.setInput(inputView);
			
			aspectRatioWrapper.setPadding(10, 10, 10, 10);
			aspectRatioWrapper.setOnClickListener(createClickListener(R.id.evac_map));
	
			// Once the image is inserted at 0, the add row moves to index 1, which is why that
			// index gets the edit text.
			mEvacLocations.addMenuButton(aspectRatioWrapper, 0);
			((TextView)mEvacLocations.getButtonAt(1).findViewById(R.id.title)).setText(getString("PlanEditEvacPoint"));
		}
		
		refreshTextViewSizes(mEvacLocations);

	}
	
	/**
	 * Builds the out-of-town contacts section like the other contact lists, and also marks the
	 * outoftown criterion from the saved contacts.
	 */
	private void setupTownContacts() {
		
		
		if(mOutOfTownContacts == null) {
			mOutOfTownContacts = new ArrayList<Person>();
			
			if(mCacheManager.fileExists("plan_oot_contacts")) {
				mOutOfTownContacts = (ArrayList<Person>)mCacheManager.readFile("plan_oot_contacts");
				
				if(mOutOfTownContacts == null) mOutOfTownContacts = new ArrayList<Person>();
				
			}
			
		}
		
		View addContactView = mLayoutInflater.inflate(R.layout.common_list_item, null);
		((ImageView)addContactView.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_add);
		addContactView.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		((TextView)addContactView.findViewById(R.id.title)).setText(getString("PlanAddOOTContact"));
		addContactView.setOnClickListener(createClickListener(R.id.add_contact));
		
		if(mTutorialIndex > -1) {
			TextView description = new TextView(this);
			description.setGravity(Gravity.CENTER_HORIZONTAL);
			description.setText(getString("MakePlanTownContactsDescription"));
			description.setPadding(20, 20, 20, 20);
			description.setTextColor(0xFF333333);
			description.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			mOutOfTownContactsGroup = (XUIMenuButtonGroup) addList(getString("PlanTitle3"), addContactView, description);
		} else {
			mOutOfTownContactsGroup = (XUIMenuButtonGroup) addList(getString("PlanTitle3"), addContactView);
		}

		
		for(int i = 0; i < mOutOfTownContacts.size(); i++ ) {
			
			// Called once per saved contact, so any saved contact marks the criterion; an empty
			// list marks nothing here.
			mAchievementManager.addAction("outoftown");
			final Person contact = mOutOfTownContacts.get(i);
			
			View vw2 = mLayoutInflater.inflate(R.layout.common_list_item, null);
			((TextView)vw2.findViewById(R.id.title)).setText(contact.userName);
			
			((TextView)vw2.findViewById(R.id.description)).setText(contact.phoneNumber);
			vw2.findViewById(R.id.description).setVisibility(View.VISIBLE);
			vw2.setTag(contact);
			vw2.setOnLongClickListener(createLongClickListener(mOutOfTownContactsGroup, mOutOfTownContacts));
			vw2.setOnClickListener(createContactClickListener());
			
			// Index 0 keeps contacts above the add row and the tutorial description.
			mOutOfTownContactsGroup.addMenuButton((XUIMenuButton) vw2, 0);
		}
		
		refreshTextViewSizes(mOutOfTownContactsGroup);

		
	}
	
	/**
	 * Builds the home and neighbourhood rows. Each row shows its saved text from shared
	 * preferences and marks its criterion when a value exists.
	 */
	private void setupMeetingPoints() {
		
		SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		mHomeMeetingPoints = mLayoutInflater.inflate(R.layout.common_list_item, null);
		mHomeMeetingPoints.setOnClickListener(createClickListener(R.id.add_home));
		((TextView)mHomeMeetingPoints.findViewById(R.id.title)).setText(getString("PlanAddHomeText"));
		
		// The keys meeting_1 and meeting_2 match what addMeetingPoints writes for ids 1 and 2, and
		// they are also the achievement criteria keys.
		if(preferences.contains("meeting_1")) {
			mAchievementManager.addAction("meeting_1");
			((TextView)mHomeMeetingPoints.findViewById(R.id.description)).setText(preferences.getString("meeting_1", ""));
			mHomeMeetingPoints.findViewById(R.id.description).setVisibility(View.VISIBLE);
		}
		
		mHoodMeetingPoints = mLayoutInflater.inflate(R.layout.common_list_item, null);
		mHoodMeetingPoints.setOnClickListener(createClickListener(R.id.add_hood));
		((TextView)mHoodMeetingPoints.findViewById(R.id.title)).setText(getString("PlanAddNeighbourhoodText"));
		
		if(preferences.contains("meeting_2")) {
			mAchievementManager.addAction("meeting_2");
			((TextView)mHoodMeetingPoints.findViewById(R.id.description)).setText(preferences.getString("meeting_2", ""));
			mHoodMeetingPoints.findViewById(R.id.description).setVisibility(View.VISIBLE);
		}
		
		if(mTutorialIndex > -1) {
			TextView description = new TextView(this);
			description.setGravity(Gravity.CENTER_HORIZONTAL);
			description.setText(getString("MakePlanMeetingDescription"));
			description.setPadding(20, 20, 20, 20);
			description.setTextColor(0xFF333333);
			description.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// The description follows both rows here, unlike the other sections, where it follows
			// the single add row.
			addList(getString("PlanTitle2"), mHomeMeetingPoints, mHoodMeetingPoints, description);

		} else {
			addList(getString("PlanTitle2"), mHomeMeetingPoints, mHoodMeetingPoints);
		}
		
		
		// Only the two rows are resized, since this group is not kept in a field.
		refreshTextViewSizes((ViewGroup)mHomeMeetingPoints);
		refreshTextViewSizes((ViewGroup)mHoodMeetingPoints);
		
	}
	
	/**
	 * Builds or refreshes the family section. The first call creates the group with its add row;
	 * later calls strip the member rows and rebuild them from mUserResponsibilities, so each row's
	 * index tag matches its list position.
	 */
	private void setupFamilyMembers() {
	
		if(mUserResponsibilities == null) {

			if(mCacheManager.fileExists("plan_user_tasks")) {
				mUserResponsibilities = (ArrayList<Person>)mCacheManager.readFile("plan_user_tasks");
				
				if (mUserResponsibilities == null) mUserResponsibilities = new ArrayList<Person>();
				
			} else {
				mUserResponsibilities = new ArrayList<Person>();
			}
		}
		
		View vw = mLayoutInflater.inflate(R.layout.common_list_item, null);
		vw.setOnClickListener(createClickListener(R.id.add_family));
		((ImageView)vw.findViewById(R.id.list_icon)).setImageResource(R.drawable.icon_add);
		vw.findViewById(R.id.list_icon).setVisibility(View.VISIBLE);
		((TextView)vw.findViewById(R.id.title)).setText(getString("PlanAddFamilyText"));
		
		// When the group already exists, only its trailing add row is kept, plus the description
		// during the tutorial, so count is 1 or 2 accordingly.
		if(mFamilyResponsibilities == null) {
			if(mTutorialIndex > -1) {
				TextView description = new TextView(this);
				description.setGravity(Gravity.CENTER_HORIZONTAL);
				description.setText(getString("MakePlanFamilyDescription"));
				description.setPadding(20, 20, 20, 20);
				description.setTextColor(0xFF333333);
				description.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				mFamilyResponsibilities = (XUIMenuButtonGroup)addList(getString("PlanTitle1"), vw, description);
			} else {
				mFamilyResponsibilities = (XUIMenuButtonGroup)addList(getString("PlanTitle1"), vw);
			}
		} else {
			int count = 1;
			
			if(mTutorialIndex > -1) {
				count = 2;
			}
			
			
			while(mFamilyResponsibilities.getMenuButtonCount() > count) {
				mFamilyResponsibilities.removeMenuButtonAt(0);
			}
		}
		
		for(int i = 0; i < mUserResponsibilities.size(); i++ ) {
			
			// Each member marks the family criterion again; an empty list marks nothing.
			mAchievementManager.addAction("family");
			
			final Person contact = mUserResponsibilities.get(i);
			
			final View vw2 = mLayoutInflater.inflate(R.layout.common_plan_users, null);
			
			((TextView)vw2.findViewById(R.id.text)).setText(contact.userName);
			// The index tag feeds the task editor, and the Person tag is used for deletion.
			// Inserting at 0 shows the members in reverse list order.
			vw2.setTag(R.id.tag_location_index, i);
			vw2.setTag(R.id.tag_data, contact);
			
			// Task counts appear only in the full plan, at -2; in the tutorial the count view is
			// hidden.
			if(mTutorialIndex == -2) {
				((TextView)vw2.findViewById(R.id.count)).setText(contact.tasks.size()+"");
			} else {
				vw2.findViewById(R.id.count).setVisibility(View.GONE);
			}
			
			vw2.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					
					CharSequence [] items = new CharSequence[] {"Delete"};

					AlertDialog.Builder builder = new AlertDialog.Builder(MakePlanView.this)
						.setTitle(getString("PickOptionTitle"))
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == 0) {
									// Removes by the keyed data tag, then rebuilds the rows so each
									// keeps its new list position.
									mUserResponsibilities.remove(v.getTag(R.id.tag_data));
									setupFamilyMembers();
								}
								
								dialog.dismiss();
							}
						});
					builder.show();
					return true;
				}
			});
			
			vw2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent userTasks = new Intent(getBaseContext(), ContactTasksView.class);
					// The index tag travels to the task editor and comes back in its result, so
					// onActivityResult replaces this exact entry.
					userTasks.putExtra("contact", mUserResponsibilities.get((Integer)v.getTag(R.id.tag_location_index)));
					userTasks.putExtra("index", 	(Integer)v.getTag(R.id.tag_location_index));
					startActivityForResult(userTasks, USER_TASKS_REQUEST);
				}
			});
			
			mFamilyResponsibilities.addMenuButton((XUIMenuButton)vw2, 0);
		}
		
		refreshTextViewSizes(mFamilyResponsibilities);
	}
	
	/**
	 * Wraps an item id in a click listener, so every section row shares one dispatcher,
	 * onListItemClicked(int).
	 */
	public OnClickListener createClickListener(final int itemId) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				onListItemClicked(itemId);	
			}
		};
	}
	
	/**
	 * Opens CreateContactView with the Person held in the clicked row's plain tag.
	 */
	public OnClickListener createContactClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent contactViewer = new Intent(getBaseContext(), CreateContactView.class);
				contactViewer.putExtra("contact", (Person)v.getTag());
				startActivity(contactViewer);

			}
		};
	}
	
	/**
	 * Returns a long-click handler that offers one Delete choice. Choosing it removes the row's
	 * tagged Person from dataCollection and the row from container, which must be an
	 * XUIMenuButtonGroup. Neither the cache nor other sections are touched until onStop saves the
	 * lists.
	 */
	public OnLongClickListener createLongClickListener(final View container, final Collection<Person> dataCollection) {
		return new OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
			
				CharSequence [] items = new CharSequence[] {"Delete"};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MakePlanView.this)
					.setTitle(getString("PickOptionTitle"))
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0) {
								dataCollection.remove(v.getTag());
								
								((XUIMenuButtonGroup)container).removeMenuButton((XUIMenuButton)v);
							}
							
							dialog.dismiss();
						}
					});
				builder.show();
				
				return true;
			}
		};

	}
	
	@Override
	public void onListItemClicked(String itemId) {}
	
	/**
	 * Routes each row id to its action: dialogs for family members, meeting points and contacts,
	 * nextTutorial for get started, the location picker for evacuation, and the share chooser.
	 */
	@Override
	public void onListItemClicked(int itemId) {
		if(itemId == R.id.add_family) {
			addFamilyMember();
		} else if (itemId == R.id.why_make_plan) {
			
			Intent moreDetails = new Intent(this, MoreDetailView.class);
			// The page id comes from the application's metadata as a string. The details screen
			// opens only when the id is not empty, and it must then parse as an integer.
			String pageId = ((ARCApplication)getApplication()).mMetaData.getString("WhyMakeAPlanPage");
			
			Debug.out("PAGE ID " + ((ARCApplication)getApplication()).mMetaData);
			
			if(!TextUtils.isEmpty(pageId)) {
				moreDetails.putExtra("id", Integer.parseInt(pageId));
				startActivity(moreDetails);
			}
		} else if (itemId == R.id.get_started) {
			
			nextTutorial();
			
		} else if (itemId == R.id.add_home) {
			// Ids 1 and 2 become the preference and criterion keys meeting_1 and meeting_2 inside
			// addMeetingPoints.
			addMeetingPoints(mHomeMeetingPoints, 0x01);
		} else if (itemId == R.id.add_hood) {
			addMeetingPoints(mHoodMeetingPoints, 0x02);
		} else if (itemId == R.id.add_contact) {
			selectOutOfTownContact();
		} else if (itemId == R.id.add_other_contact) {
			selectImportantContact();
		} else if (itemId == R.id.add_hotel) {
			selectHotelContact();
		} else if (itemId == R.id.evac_map) {
			
		} else if (itemId == R.id.add_evac) {
			Intent addLocation = new Intent(this, AddMonitoredLocationActivity.class);
			startActivityForResult(addLocation, EVACUATION_REQUEST);
		} else if (itemId == R.id.share_plan) {
			createSharePlan();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == EVACUATION_REQUEST && resultCode == RESULT_OK) {
			
			// The action is recorded only before the achievement is earned, and the toast shows
			// for 3000 ms when addAction returns true.
			if(!mAchievementManager.hasAchievement()) {
				if(mAchievementManager.addAction("evac")) {
					mAchievementManager.showAchievementToast(3000);
				}
			}
			
			// The picked GeoLocation is copied field by field into a MapPoint, which is cached as
			// evac_map_point for setupEvacPoints and kept in mEvacPoint for sharing.
			GeoLocation location = (GeoLocation)data.getExtras().get("geo_location");
			MapPoint point = new MapPoint();
			point.lat = 			location.getLatitude();
			point.lng = 			location.getLongitude();
			point.city = 			location.getTownName();
			point.country = 		location.getCountryName();
			point.county = 			location.getCountyName();
			point.postCode = 		location.getPostalCode();
			point.state = 			location.getStateName();
			point.stateCode = 		location.getStateCode();
			point.fullAddress = 	location.getFormattedAddress();
			
			mCacheManager.addFile("evac_map_point", point);
			
			mEvacPoint = point;
			
			// The map image is as wide as the screen and half as tall; for example, a 720 pixel
			// wide screen gives a 720 by 360 image centred on the marker's latitude and longitude.
			Dimension dimension = new Dimension(this);
			int screenWidth = dimension.getScreenWidth();
			int screenHeight = screenWidth/2;
			
			String imageUrl = "http://maps.googleapis.com/maps/api/staticmap?center=&zoom=16&size="+screenWidth+"x"+screenHeight+"&markers=color:blue%7C"+point.lat+","+point.lng+"&sensor=true";
			
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			// Runs once the download succeeds. Until then, any older map image stays in the
			// section.
			asyncHttpClient.download(imageUrl, new AsyncHttpResponse(){
				@Override
				public void onSuccess(byte[] response) {
					
					final Bitmap mapBit = BitmapFactory.decodeByteArray(response, 0, response.length);
					
					// In the tutorial the group holds the add row and the description, so more
					// than two buttons means an older image sits at index 0; outside it, more than
					// one button means the same.
					if(mTutorialIndex > -1) {
						if(mEvacLocations.getMenuButtonCount() > 2) {
							mEvacLocations.removeMenuButtonAt(0);
						}
					} else {
						if(mEvacLocations.getMenuButtonCount() > 1) {
							mEvacLocations.removeMenuButtonAt(0);
						}
					}
				
					
					// Storing the raw bytes lets setupEvacPoints rebuild the image with readImage
					// on the next visit.
					mCacheManager.addFile("evac_point", response);
					
					XUIMenuButton aspectRatioWrapper = new XUIMenuButton(getBaseContext());
					
					
					FrameLayout inputView = new FrameLayout(getBaseContext());
					AspectRatioImageView evacImageView = new AspectRatioImageView(getBaseContext());
					evacImageView.setImageBitmap(mapBit);
					
					FrameLayout.LayoutParams params  = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					
					params.gravity = Gravity.CENTER;
					evacImageView.setLayoutParams(params);
					
					inputView.addView(evacImageView);
					aspectRatioWrapper.setInput(inputView);
					
					aspectRatioWrapper.setPadding(10, 10, 10, 10);
					aspectRatioWrapper.setOnClickListener(createClickListener(R.id.evac_map));
					
					mEvacLocations.addMenuButton(aspectRatioWrapper, 0);
					((TextView)mEvacLocations.getButtonAt(1).findViewById(R.id.title)).setText(getString("PlanEditEvacPoint"));
					
					super.onSuccess(response);
				}
				
			});
			
		} else if(((requestCode&SELECT_CONTACT_MASK) == SELECT_CONTACT_MASK || (requestCode&CREATE_CONTACT_MASK) == CREATE_CONTACT_MASK) && resultCode == RESULT_OK) {
			
			// Reached for any code with either contact bit set, for example 0x101 for an
			// out-of-town pick or 0x202 for a created important contact.
			Person contact = new Person();
			
			if((requestCode&SELECT_CONTACT_MASK) == SELECT_CONTACT_MASK) {
				
				
				// Only the first row of the picked contact is read. Its id is then used to query
				// the phone, postal and email tables.
				Uri contactURI = data.getData();
				
				Cursor cursor = getContentResolver().query(contactURI, null, null, null, null);
				if (cursor.moveToFirst()) {

					String id 			= cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					String name 		= cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String hasPhone 	= cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER ) );
					String phoneNumber  = "";
					
					// HAS_PHONE_NUMBER is read as a string and compared with "1". When several
					// numbers exist, the loop keeps the last one.
					if ( hasPhone.equalsIgnoreCase("1"))
					{
						Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
																	ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
						
						while (phones.moveToNext()) {
							phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						}
						phones.close();
					}
					
					Cursor postalCur= getContentResolver().query( ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{id}, null);
					
					int	addressIndex			= postalCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
					int addressTypeIndex		= postalCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
					int addressDescriptionIndex = postalCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
							
					String address = "";
					
					// Each postal row overwrites the address with its formatted address and then
					// appends its type number and street, so the last row decides the result.
					while (postalCur.moveToNext()) {
						address = postalCur.getString(addressIndex);
						address += String.valueOf(postalCur.getInt(addressTypeIndex));
						address += postalCur.getString(addressDescriptionIndex);
					}
					
					postalCur.close();
					
					Cursor emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,  
				            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
					
					String email = "";
					
					while (emailCur.moveToNext()) { 
						// Keeps the last email address found
					    email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)); 
					} 
					
					emailCur.close();
					
					contact.phoneNumber = phoneNumber;
					contact.userName = name;
					contact.email = email;
					// The provider's contact id is parsed to an int for the Person id.
					contact.id = Integer.parseInt(id);
					contact.address = address;
				}
				
			} else {
				// A created contact arrives whole in the result extras under "contact".
				contact = (Person)data.getExtras().get("contact");
			}
			
			final View vw2 = mLayoutInflater.inflate(R.layout.common_list_item, null);
			((TextView)vw2.findViewById(R.id.title)).setText(contact.userName);
			
			((TextView)vw2.findViewById(R.id.description)).setText(contact.phoneNumber);
			vw2.findViewById(R.id.description).setVisibility(View.VISIBLE);
			
			vw2.setTag(contact);
			
			// The exact request code picks the list. Only out-of-town contacts count toward the
			// achievement.
			if(requestCode == SELECT_OOT_CONTACT_REQUEST || requestCode == CREATE_OOT_CONTACT_REQUEST) {
				
				if(!mAchievementManager.hasAchievement()) {
					if(mAchievementManager.addAction("outoftown")) {
						mAchievementManager.showAchievementToast(3000);
					}
				}
				
				vw2.setOnLongClickListener(createLongClickListener(mOutOfTownContactsGroup, mOutOfTownContacts));
				vw2.setOnClickListener(createContactClickListener());
				
				mOutOfTownContacts.add(contact);
				// count - 1 inserts before the group's last button. That is the add row outside
				// the tutorial and the description during it.
				mOutOfTownContactsGroup.addMenuButton((XUIMenuButton) vw2, mOutOfTownContactsGroup.getMenuButtonCount()-1);
			} else if (requestCode == SELECT_IMPORTANT_CONTACT_REQUEST || requestCode == CREATE_IMPORTANT_CONTACT_REQUEST) {
				vw2.setOnLongClickListener(createLongClickListener(mImportantContactsGroup, mImportantContacts));
				vw2.setOnClickListener(createContactClickListener());
				mImportantContacts.add(contact);
				mImportantContactsGroup.addMenuButton((XUIMenuButton)vw2, mImportantContactsGroup.getMenuButtonCount()-1);
				
			} else if (requestCode == SELECT_HOTEL_CONTACT_REQUEST || requestCode == CREATE_HOTEL_CONTACT_REQUEST) {
				vw2.setOnLongClickListener(createLongClickListener(mHotelContactsGroup, mHotelContacts));
				vw2.setOnClickListener(createContactClickListener());
				mHotelContacts.add(contact);
				mHotelContactsGroup.addMenuButton((XUIMenuButton)vw2, mHotelContactsGroup.getMenuButtonCount()-1);
			} 
			
			refreshTextViewSizes((ViewGroup)vw2);

		} else if(requestCode == USER_TASKS_REQUEST && resultCode == RESULT_OK) {
			
			// The index is the one tagged on the member row when the editor was opened. The
			// returned Person replaces the entry at that index, then the rows are rebuilt and the
			// list saved.
			int index = data.getExtras().getInt("index");
			
			if(index > mUserResponsibilities.size()) { index = mUserResponsibilities.size(); };
			
			mUserResponsibilities.remove(index);
			mUserResponsibilities.add(index, (Person)data.getExtras().get("contact"));
			
			setupFamilyMembers();
			
			// Saved right away rather than waiting for onStop.
			mCacheManager.addFile("plan_user_tasks", mUserResponsibilities);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Opens an edit dialog prefilled with the saved meeting point for id. On OK it marks the
	 * criterion, saves the text under meeting_ plus id, and shows the text as the container row's
	 * description.
	 */
	public void addMeetingPoints(final View container, final int id) {
		View refView = getLayoutInflater().inflate(R.layout.common_popup_edit, null);
		// The shared edit layout's character counter is not used here.
		refView.findViewById(R.id.counter).setVisibility(View.GONE);

		String meetingPoint = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("meeting_" + id, "");
		
		((EditText)refView.findViewById(R.id.input)).setText(meetingPoint);
		((EditText)refView.findViewById(R.id.input)).setHint(getString("Add") + " " + getString("PlanTitle2"));
		((EditText)refView.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		((EditText)refView.findViewById(R.id.input)).selectAll(); 
		refView.findViewById(R.id.input).requestFocus();
		
		AlertDialog d =  new AlertDialog.Builder(this)
			.setTitle(getString("Add") + " " + getString("PlanTitle2"))
			.setView(refView)
			.setPositiveButton(getString("OkayButtonText"), new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if(!mAchievementManager.hasAchievement()) {
						if(mAchievementManager.addAction("meeting_" + id)) {
							mAchievementManager.showAchievementToast(3000);
						}
					}
					String meetingPoint = ((TextView)refView.findViewById(R.id.input)).getText().toString();
					
					getSharedPreferences(getPackageName(), MODE_PRIVATE)
						.edit().putString("meeting_" + id, meetingPoint).commit();
					
					((TextView)container.findViewById(R.id.description)).setText(meetingPoint);
					container.findViewById(R.id.description).setVisibility(View.VISIBLE);
					
				}
			})
			.setNegativeButton(getString("Cancel"), null)
			.create();
		d.show();
		// Keeps the soft keyboard visible while the dialog is open.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Dialog that adds a named family member. On OK it appends a Person, inserts its row, opens
	 * the task editor outside the tutorial, and saves the list.
	 */
	public void addFamilyMember() {
		View refView = getLayoutInflater().inflate(R.layout.common_popup_edit, null);
		refView.findViewById(R.id.counter).setVisibility(View.GONE);
		((EditText)refView.findViewById(R.id.input)).setHint(getString("PlanAddressNamePlaceholder"));
		((EditText)refView.findViewById(R.id.input)).selectAll(); 
		((EditText)refView.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		refView.findViewById(R.id.input).requestFocus();
		
		AlertDialog d =  new AlertDialog.Builder(this)
			.setTitle(getString("PlanAddFamilyText"))
			.setView(refView)
			.setPositiveButton(getString("OkayButtonText"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					
					if(!mAchievementManager.hasAchievement()) {
						if(mAchievementManager.addAction("family")) {
							mAchievementManager.showAchievementToast(3000);
						}
					}
					
					Person user = new Person();
					user.userName = ((TextView)refView.findViewById(R.id.input)).getText().toString();
					// The id is the current time in seconds, cast to int.
					user.id = (int) (System.currentTimeMillis() / 1000);
					
					mUserResponsibilities.add(user); 

					final View vw2 = mLayoutInflater.inflate(R.layout.common_plan_users, null);
					((TextView)vw2.findViewById(R.id.text)).setText(user.userName);
					((TextView)vw2.findViewById(R.id.count)).setText("0");
					
					// size - 1 is the new member's list index, the same value setupFamilyMembers
					// would tag.
					vw2.setTag(R.id.tag_location_index, mUserResponsibilities.size()-1);
					vw2.setTag(R.id.tag_data, user);
					vw2.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(final View v) {
	
							
							CharSequence [] items = new CharSequence[] {"Delete"};
							
							AlertDialog.Builder builder = new AlertDialog.Builder(MakePlanView.this)
								.setTitle(getString("PickOptionTitle"))
								.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(which == 0) {
											// Deleting removes the Person, then rebuilds every row
											// so that the index tags match the shortened list.
											mUserResponsibilities.remove(v.getTag(R.id.tag_data));
											setupFamilyMembers();
										}
										
										dialog.dismiss();
									}
								});
							builder.show();
							return true;
						}
					});
					vw2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent userTasks = new Intent(getBaseContext(), ContactTasksView.class);
							userTasks.putExtra("contact", mUserResponsibilities.get((Integer)v.getTag(R.id.tag_location_index)));
							userTasks.putExtra("index", 	(Integer)v.getTag(R.id.tag_location_index));
							startActivityForResult(userTasks, USER_TASKS_REQUEST);
						}
					});
					
					// Outside the tutorial the add row is last, so count - 1 puts the member just
					// above it. In the tutorial the description follows the add row, so count - 2
					// is used and the task count is hidden.
					if(mTutorialIndex < 0) {
						mFamilyResponsibilities.addMenuButton((XUIMenuButton) vw2, mFamilyResponsibilities.getMenuButtonCount()-1);
					} else {
						mFamilyResponsibilities.addMenuButton((XUIMenuButton) vw2, mFamilyResponsibilities.getMenuButtonCount()-2);
						vw2.findViewById(R.id.count).setVisibility(View.GONE);
					}
					
					if(mTutorialIndex < 0) {
						Intent userTasks = new Intent(getBaseContext(), ContactTasksView.class);
						userTasks.putExtra("contact", user);
						// Passes the new member's index, so the editor's result replaces this same
						// entry.
						userTasks.putExtra("index", 	mUserResponsibilities.size()-1);
						startActivityForResult(userTasks, USER_TASKS_REQUEST);
					}
					
					refreshTextViewSizes((ViewGroup)vw2);
					
					// Saved right after the add so the new member is in the cache before any task
					// editor result arrives.
					mCacheManager.addFile("plan_user_tasks", mUserResponsibilities);
				}
			})
			.setNegativeButton(getString("Cancel"), null)
			.create();
		d.show();
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Dialog that adds a task to the member tagged on v, which must be a row in mFamilyTasks;
	 * empty text adds nothing.
	 */
	public void addFamilyMemberTask(final View v) {
		final Person user = (Person) v.getTag(R.id.tag_data);
		
		View refView = getLayoutInflater().inflate(R.layout.common_popup_edit, null);
		refView.findViewById(R.id.counter).setVisibility(View.GONE);
		((EditText)refView.findViewById(R.id.input)).setHint("Add task");
		((EditText)refView.findViewById(R.id.input)).selectAll(); 
		((EditText)refView.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		refView.findViewById(R.id.input).requestFocus();
		
		AlertDialog d =  new AlertDialog.Builder(this)
			.setTitle("Add task")
			.setView(refView)
			.setPositiveButton(getString("OkayButtonText"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					String task = ((EditText)refView.findViewById(R.id.input)).getText().toString();
					
					if(!TextUtils.isEmpty(task)) {
						// The member is found again in the list through indexOf, and the task is
						// stored under the current time in milliseconds, cast to int.
						int userIndex = mUserResponsibilities.indexOf(user);
						Person member =  mUserResponsibilities.get(userIndex);
						member.tasks.put((int) System.currentTimeMillis(), new Person.Task(task));
						
						// Add the new task view right below the member's view
						// in mFamilyTasks, not in mFamilyResponsibilities
						
						int viewIndex = mFamilyTasks.getButtonIndex((XUIMenuButton)v);
						XUIMenuButton taskView  = (XUIMenuButton)mLayoutInflater.inflate(R.layout.common_plan_tasks, null);
						((TextView)taskView.findViewById(R.id.text)).setText(task);
						// viewIndex + 1 puts the new task directly under the member row, above
						// that member's earlier tasks.
						mFamilyTasks.addMenuButton(taskView, viewIndex+1);
						
						refreshTextViewSizes(taskView);
						
						mCacheManager.addFile("plan_user_tasks", mUserResponsibilities);
						
					}
				}
			})
			.setNegativeButton(getString("Cancel"), null)
			.create();
		d.show();
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Lets the user pick an address-book contact or enter a new one. Each choice uses a request
	 * code with the matching contact bit and the important-contacts low bits.
	 */
	public void selectImportantContact() {
		
		CharSequence [] items = new CharSequence[] {getString("PlanAddContactAddressBook"), getString("PlanAddContactSeperate")};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString("PickOptionTitle"))
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0) {
						Intent chooseContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(chooseContact, SELECT_IMPORTANT_CONTACT_REQUEST);
					} else if(which == 1) {
						Intent chooseContact = new Intent(getBaseContext(), CreateContactView.class);
						startActivityForResult(chooseContact, CREATE_IMPORTANT_CONTACT_REQUEST);
					} 
				}
			});
		
		builder.show();

	}
	
	/**
	 * Same two choices as selectImportantContact, with the hotel request codes, so the result
	 * lands in mHotelContacts.
	 */
	public void selectHotelContact() {
		
		CharSequence [] items = new CharSequence[] {getString("PlanAddContactAddressBook"), getString("PlanAddContactSeperate")};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString("PickOptionTitle"))
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0) {
						Intent chooseContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(chooseContact, SELECT_HOTEL_CONTACT_REQUEST);
					} else if(which == 1) {
						Intent chooseContact = new Intent(getBaseContext(), CreateContactView.class);
						startActivityForResult(chooseContact, CREATE_HOTEL_CONTACT_REQUEST);
					} 
				}
			});
		
		builder.show();
	}
	
	/**
	 * Same two choices, with the out-of-town request codes, so the result lands in
	 * mOutOfTownContacts and counts toward the achievement.
	 */
	public void selectOutOfTownContact() {
		CharSequence [] items = new CharSequence[] {getString("PlanAddContactAddressBook"), getString("PlanAddContactSeperate")};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString("PickOptionTitle"))
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0) {
						Intent chooseContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(chooseContact, SELECT_OOT_CONTACT_REQUEST);
					} else if(which == 1) {
						Intent chooseContact = new Intent(getBaseContext(), CreateContactView.class);
						startActivityForResult(chooseContact, CREATE_OOT_CONTACT_REQUEST);
					} 
				}
			});
		
		builder.show();
	}
	
	/**
	 * Builds an HTML summary of the plan, converts it with Html.fromHtml and offers it to any app
	 * that handles ACTION_SEND.
	 */
	public void createSharePlan() {
		
		String planText = "";
		
		/* Family Members */
		int responsibilitiesSize = 0;
		
		// The family, contact and hotel sections appear only when their lists are non-null and
		// non-empty.
		if(mUserResponsibilities != null) {
			responsibilitiesSize = mUserResponsibilities.size();
			if(responsibilitiesSize > 0) {
				planText += "<strong>"+getString("PlanTitle1")+"</strong>";
				planText += "<br/><br />";
				
				for(int i = 0; i < responsibilitiesSize; i++) {
					
					Person user = mUserResponsibilities.get(i);
					
					planText += "\t" + user.userName;
					planText += "<br/>";
					
					Set<Integer> taskKeys = mUserResponsibilities.get(i).tasks.keySet();
					
					Iterator<Integer> iter = taskKeys.iterator();
					
					// Members without tasks get a No responsibilities line instead of task lines.
					if(iter.hasNext()) {
						while (iter.hasNext()) {
							Integer key = iter.next();
							Person.Task t = mUserResponsibilities.get(i).tasks.get(key);
							// Completed tasks get a COMPLETED suffix.
							planText += "\t\t - "+t.task+(t.completed ? " - COMPLETED" : ""); 
							planText+="<br/>";
						}
						
					} else {
						planText += "\t\t" + "No responsibilities";
					}
					
					// Blank lines separate members but are not added after the last one; the
					// section's closing break follows the loop.
					if(i < responsibilitiesSize-1) {
						
						planText += "<br/><br />";
					}
				}
				
				planText += "<br/><br />";
				
			}
		}
		
		SharedPreferences sharedPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		planText += "<strong>"+getString("PlanTitle2")+"</strong>";
		planText += "<br/><br />";
		// Meeting points always appear, falling back to Not Set when nothing was saved under
		// meeting_1 or meeting_2.
		planText += getString("PlanAddHomeText") + ": " + sharedPrefs.getString("meeting_1", "Not Set");
		planText += "<br/>";
		planText += getString("PlanAddNeighbourhoodText") + ": " + sharedPrefs.getString("meeting_2", "Not Set");
		planText += "<br/><br />";

		int townContactSize = 0;
		
		if(mOutOfTownContacts != null) {
			townContactSize = mOutOfTownContacts.size();
			if(townContactSize > 0) {
				planText += "<strong>"+getString("PlanAdddingOOTTitle")+"</strong>";
				planText += "<br/><br />";
				
				for(int i = 0; i < townContactSize; i++) {
					
					Person datum = mOutOfTownContacts.get(i);
					
					planText += getString("PlanAddressNamePlaceholder") +": "+ datum.userName;
					
					planText += "<br/>";
					
					// Empty phone, email and address fields are left out of each contact entry,
					// and the name line always appears.
					if(!TextUtils.isEmpty(datum.phoneNumber)) {
						planText += getString("PlanAddressPhonePlaceholder") +": "+ datum.phoneNumber;
						planText += "<br/>";
					}
					
					if(!TextUtils.isEmpty(datum.email)) {
						planText += getString("PlanAddressEmailPlaceholder") +": "+ datum.email;
						planText += "<br/>";
					}
					
					if(!TextUtils.isEmpty(datum.address)) {
						planText += getString("PlanAddressAddressPlaceholder") +": "+ datum.address;
						planText += "<br/>";
					}
					planText += "<br/><br />";
					
					
				} 
				
			}
		}
		
		int hotelSize = 0;
		
		if(mHotelContacts != null) {
			hotelSize = mHotelContacts.size();
			if(hotelSize > 0) {
				planText += "<strong>"+getString("PlanTitle5")+"</strong>";
				planText += "<br/><br />";
				for(int i = 0; i < hotelSize; i++) {
					
					Person datum = mHotelContacts.get(i);
					
					planText += getString("PlanAddressNamePlaceholder") +": "+ datum.userName;
					planText += "<br/>";
					
					if(!TextUtils.isEmpty(datum.phoneNumber)) {
						planText += getString("PlanAddressPhonePlaceholder") +": "+ datum.phoneNumber;
						planText += "<br/>";
					}
					
					if(!TextUtils.isEmpty(datum.email)) {
						planText += getString("PlanAddressEmailPlaceholder") +": "+ datum.email;
						planText += "<br/>";
					}
					
					if(!TextUtils.isEmpty(datum.address)) {
						planText += getString("PlanAddressAddressPlaceholder") +": "+ datum.address;
						planText += "<br/>";
					}
					planText += "<br/><br />";
					

				} 
			}
		}

		int importantSize = 0;
		
		if(mImportantContacts != null) {
			importantSize = mImportantContacts.size();
			if(importantSize > 0) {
				planText += "<strong>"+getString("PlanTitle6")+"</strong>";
				planText += "<br/><br />";
				
				for(int i = 0; i < importantSize; i++) {
					Person datum = mImportantContacts.get(i);
				
					planText += getString("PlanAddressNamePlaceholder") +": "+ datum.userName;
					planText += "<br/>";
					
					if(!TextUtils.isEmpty(datum.phoneNumber)) {
						planText += getString("PlanAddressPhonePlaceholder") +": "+ datum.phoneNumber;
						planText += "<br/>";
					}
					
					if(!TextUtils.isEmpty(datum.email)) {
						planText += getString("PlanAddressEmailPlaceholder") +": "+ datum.email;
						planText += "<br/>";
					}
					
					if(!TextUtils.isEmpty(datum.address)) {
						planText += getString("PlanAddressAddressPlaceholder") +": "+ datum.address;
						planText += "<br/>";
					}
					planText += "<br/><br />";
					
				} 
				

			}
		}

		
		// The evacuation point is shared as a map link built from its latitude and longitude, with
		// the same text as the link.
		if(mEvacPoint != null) {
			planText += getString("PlanTitle4");
			planText += "<br/><br />";

			planText += "<a href=\"https://maps.google.com/?q="+mEvacPoint.lat+","+mEvacPoint.lng+"\">https://maps.google.com/?q="+mEvacPoint.lat+","+mEvacPoint.lng+"</a>";

		}

		
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/html"); 
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(planText));
		// The subject and the chooser title are fixed English strings, unlike the localized
		// section titles.
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Family Disaster Plan");
		startActivity(Intent.createChooser(sendIntent, "Send Plan via"));
		
	}
	
	@Override
	protected void onStop() {
		// Writes the four plan lists to their cache files so the lazy loaders find them next time.
		// The evacuation point and meeting points are saved when they change.
		super.onStop();
		
		StatsManager.stopTrackers();
		
		mCacheManager.addFile("plan_user_tasks", mUserResponsibilities);
		mCacheManager.addFile("plan_oot_contacts", mOutOfTownContacts);
		mCacheManager.addFile("plan_important_contacts", mImportantContacts);
		mCacheManager.addFile("plan_hotel_contacts", mHotelContacts);
		
	}
	
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Up finishes the screen, and the item with id 1 is Next, which advances the tutorial.
		if(item.getItemId() == android.R.id.home) {
			if(mTutorialIndex >= -2) { 
				finish();
			} else {
				previousTutorial();
			}

		}
		
		if(item.getItemId() == 1) {
			nextTutorial();
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Splits a total weight of 100 between the progress and mask images. For example, current 4 of
	 * max 6 gives 100f / 6 * 4, truncated to 66, so the mask gets 34; a width of 0 is raised to 1.
	 */
	public void setProgress(int current, int max) {
		ImageView progress 		= (ImageView)mProgress.findViewById(R.id.progress);
		ImageView progressMask 	= (ImageView)mProgress.findViewById(R.id.progress_mask);
		int progressMainWidth = (int)(100f/max*current);
		
		if(progressMainWidth == 0) progressMainWidth = 1;
		
		int mask = 100-progressMainWidth;

		progressMask.setLayoutParams(new LinearLayout.LayoutParams(	0, ViewGroup.LayoutParams.MATCH_PARENT, mask));
		progress.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, progressMainWidth));
	}
	
	/**
	 * One tutorial screen; invoke clears the content and builds that step's section.
	 */
	interface TutorialStep {
		void invoke();
	};
}
