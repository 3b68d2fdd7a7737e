/*
 * Shows a four-row contact form (name, phone, email, address). It either displays a Person passed
 * in under CONTACT_KEY as read-only, or collects a new contact. initialize builds the rows and,
 * for a new contact, opens an ActionItems action mode. Closing that mode runs the checks in
 * onDestroyActionMode, which either cancels, reopens the mode after an error dialog, or returns
 * the new Person in the result intent. The name, number, email and address fields are shared
 * between initialize and that callback.
 */
package com.garmerex.arc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garmerex.arc.wfa.R;
import com.garmerex.lib.view.ARCListView;
import com.garmerex.obj.Person;

import x.lib.Random;
import x.ui.XUIMenuButton;

public class CreateContactView extends ARCListView {

    private XUIMenuButton name;
    private XUIMenuButton number;
    private XUIMenuButton email;
    private XUIMenuButton address;
    private Person mPerson;
    private LayoutInflater mInflater;
    public static final String CONTACT_KEY = "contact";

    @Override
    public void initialize() {
        mInflater = getLayoutInflater();
        // The contact extra is optional. When present it must deserialize as a Person, and its
        // presence switches the screen to view-only mode below.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(CONTACT_KEY)) {
            mPerson = (Person) getIntent().getExtras().get(CONTACT_KEY);
        }
        // Every row inflates the same item layout, so each EditText is found by the shared
        // R.id.input inside its own row rather than from the activity.
        name = (XUIMenuButton) mInflater.inflate(R.layout.common_edit_contact_item, null);
        ((EditText) name.findViewById(R.id.input)).setHint(getString("PlanAddressNamePlaceholder"));
        ((EditText) name.findViewById(R.id.input)).setSingleLine();
        ((EditText) name.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);


        number = (XUIMenuButton) mInflater.inflate(R.layout.common_edit_contact_item, null);
        ((EditText) number.findViewById(R.id.input)).setHint(getString("PlanAddressPhonePlaceholder"));
        ((EditText) number.findViewById(R.id.input)).setSingleLine();
        ((EditText) number.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_PHONE);

        email = (XUIMenuButton) mInflater.inflate(R.layout.common_edit_contact_item, null);
        ((EditText) email.findViewById(R.id.input)).setHint(getString("PlanAddressEmailPlaceholder"));
        ((EditText) email.findViewById(R.id.input)).setSingleLine();
        ((EditText) email.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Unlike the other rows, the address input is not made single line; it shows up to four
        // lines with text anchored to the top.
        address = (XUIMenuButton) mInflater.inflate(R.layout.common_edit_contact_item, null);
        ((EditText) address.findViewById(R.id.input)).setHint(getString("PlanAddressAddressPlaceholder"));
        ((EditText) address.findViewById(R.id.input)).setGravity(Gravity.TOP);
        ((EditText) address.findViewById(R.id.input)).setMaxLines(4);


        // For an existing contact the fields are filled and disabled and no action mode is
        // started, so back or the up button (see onMenuItemSelected) are the only exits.
        if (mPerson != null) {
            ((EditText) name.findViewById(R.id.input)).setText(mPerson.userName);
            name.findViewById(R.id.input).setEnabled(false);

            ((EditText) number.findViewById(R.id.input)).setText(mPerson.phoneNumber);
            number.findViewById(R.id.input).setEnabled(false);

            ((EditText) email.findViewById(R.id.input)).setText(mPerson.email);
            email.findViewById(R.id.input).setEnabled(false);

            ((EditText) address.findViewById(R.id.input)).setText(mPerson.address);
            address.findViewById(R.id.input).setEnabled(false);
            setTitle("Contact Details");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } else {
            // For a new contact the keyboard is requested for whichever view has focus, and the
            // action mode is the only path that saves, because saving happens when it is
            // destroyed.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
            startActionMode(new ActionItems(getBaseContext()));
        }

        // Rows are listed in this order, each labelled with the same string used as its input
        // hint.
        addList(getString("PlanAddressNamePlaceholder"), this.name);
        addList(getString("PlanAddressPhonePlaceholder"), this.number);
        addList(getString("PlanAddressEmailPlaceholder"), this.email);
        addList(getString("PlanAddressAddressPlaceholder"), this.address);

    }


    /**
     * Callback for the add-contact action mode. It adds no menu items, so its only effect is the
     * checks and result in onDestroyActionMode when the mode closes. The Context argument is not
     * kept.
     */
    class ActionItems implements ActionMode.Callback {
        public ActionItems(Context c){

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("Add Contact");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that nothing in the mode's menu was changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // This runs whenever the action mode closes, so closing the mode is how the form is
            // submitted.
            String mName = ((EditText) name.findViewById(R.id.input)).getText().toString();
            String mNumber = ((EditText) number.findViewById(R.id.input)).getText().toString();
            String mEmail = ((EditText) email.findViewById(R.id.input)).getText().toString();
            String mAddress = ((EditText) address.findViewById(R.id.input)).getText().toString();
            // Concatenating the four strings gives an empty result only when every field is empty.
            // Such a form is treated as abandoned, and the screen closes as cancelled.
            if (TextUtils.isEmpty(mName + mNumber + mEmail + mAddress)) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // Name and number are required and are checked in that order, while email and
                // address may stay empty. After the non-cancelable error dialog is acknowledged,
                // the action mode is started again so the user can edit and close it once more.
                if (TextUtils.isEmpty(mName)) {
                    new AlertDialog.Builder(CreateContactView.this).setTitle(getString("ErrorMessage")).setMessage("You must provide a name").setCancelable(false).setPositiveButton(getString("OkayButtonText"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface o, int i) {
                            startActionMode(new ActionItems(getBaseContext()));
                        }
                    }).show();
                } else if (TextUtils.isEmpty(mNumber)) {
                    new AlertDialog.Builder(CreateContactView.this).setTitle(getString("ErrorMessage")).setMessage("You must provide a number").setCancelable(false).setPositiveButton(getString("OkayButtonText"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface o, int i) {
                            startActionMode(new ActionItems(getBaseContext()));
                        }
                    }).show();

                } else {
                    mPerson = new Person();
                    mPerson.address = mAddress;
                    mPerson.email = mEmail;
                    mPerson.phoneNumber = mNumber;
                    mPerson.userName = mName;
                    mPerson.id = new Random().nextInt();
                    // The Person is put on this activity's own launching intent, so the caller
                    // gets back its original extras plus the new contact under CONTACT_KEY.
                    Intent data = getIntent();
                    data.putExtra(CONTACT_KEY, mPerson);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    /**
     * Taps on list rows are ignored; editing happens directly in the rows' inputs.
     */
    @Override
    public void onListItemClicked(int i) {

    }

    @Override
    public void onListItemClicked(String k) {

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home/up finishes without setting a result, so the caller sees Android's default
        // cancelled result. The item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onMenuItemSelected(featureId, item);
    }
}
