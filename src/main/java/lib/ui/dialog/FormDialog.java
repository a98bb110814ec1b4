/*
 * Shows a form in a dialog for a name and a mobile number, validates it, and stores it as a
 * MobileNumber through DBMgr. The views are looked up in onCreateView and kept in fields, so every
 * other method depends on that having run. A successful save hides the keyboard, makes the parent
 * NumbersFragment reload its list, and closes the dialog.
 */
package lib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import db.DBMgr;
import db.DBOperation;
import db.entities.MobileNumber;

import snj.mobilerecharge.R;
import snj.mobilerecharge.ui.fragments.NumbersFragment;

public class FormDialog extends DialogFragment {
    //ui elements
    ImageButton btnClose;
    Button btnSave;
    TextView tvDialogTitle;
    //form fields
    EditText etName;
    EditText etMobile;
    TextInputLayout tilName;
    TextInputLayout tilMobile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The click handlers use the field references, so both setup steps must run before the
        // view is returned.
        View contentView = inflater.inflate(R.layout.form_add_number, container, false);
        setupDialogToolBar(contentView);
        setupFormFields(contentView);
        return contentView;
    }

    void setupDialogToolBar(View view){
        tvDialogTitle = view.findViewById(R.id.tvDialogTitle);
        tvDialogTitle.setText(R.string.title_a_number);
        btnClose = view.findViewById(R.id.btnClose);
        btnSave = view.findViewById(R.id.btnSave);
        //close the dialog
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                dismiss();
                hideForm();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save only runs when invalid() finds no error; otherwise the dialog stays
                // open with the error shown.
                if(!invalid()){ saveDetails(); }//persist the data
            }
        });
    }

    void saveDetails(){
        MobileNumber details = new MobileNumber();
        details.name = etName.getText().toString();
        details.number = etMobile.getText().toString();
        // The dialog reacts only inside the completion callback, so the list is reloaded after
        // DBMgr reports the save.
        DBMgr.saveNumber(details, new DBOperation() {
            @Override
            public void complete(Object result) {
                hideKeyboard();
                refreshList();
                dismiss();//the click listener (cancel btn) does other stuffs
            }
        });
    }

    /**
     * Both this and hideForm cast the parent fragment, so the dialog must be shown as a child of a
     * NumbersFragment.
     */
    void refreshList(){
        ((NumbersFragment)getParentFragment()).refreshList();
    }

    void hideForm(){
        ((NumbersFragment)getParentFragment()).hideForm();
    }

    void setupFormFields(View view){
        //setup fields
        etName = view.findViewById(R.id.etName);
        etMobile = view.findViewById(R.id.etMobile);
        //text input layout
        tilName = view.findViewById(R.id.tilName);
        tilMobile = view.findViewById(R.id.tilMobile);
    }

    /**
     * Check the editTexts for errors
     */
    boolean invalid(){
        clearError();
        // Only the first problem is flagged: with an empty name, the number is not checked. The
        // text is not trimmed, so a single space counts as a name.
        boolean invalid = etName.getText().toString().equals("");
        if(invalid){
            tilName.setError("Please enter name, eg. flashnet, moms fone etc");
        }
        if(!invalid){
            // The number only needs at least 7 characters: "123456" sets the error and "1234567"
            // passes.
            invalid =  (etMobile.getText().toString().length() < 7);
            if(invalid){
                tilMobile.setError("Please enter a valid mobile number to help your recharge with ease");
            }
        }
        return invalid;
    }

    void clearError(){
        tilName.setError("");
        tilMobile.setError("");
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout supplies its own title view and buttons, so the platform title bar is
        // removed.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // All views in the dialog window share one window token, so the name field's token closes
        // the keyboard whichever field has focus.
        imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
    }

}
