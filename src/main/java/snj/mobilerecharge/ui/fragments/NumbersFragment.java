/*
 * Shows the saved mobile numbers from DBMgr in a RecyclerView, with a floating button that opens a
 * FormDialog as a child fragment inside formFrame. The screen has two states. In the list state
 * the toolbar and button are visible, along with either the list or the empty-state helper. In the
 * form state, showForm hides all of those so only the form frame remains. showNumbers reloads from
 * the database and picks the title and helper by whether the list is empty; refreshList, hideForm
 * and removedNumber are public entry points for code outside this class.
 */
package snj.mobilerecharge.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import db.DBMgr;
import db.entities.MobileNumber;

import java.util.List;

import lib.ui.dialog.FormDialog;

import snj.mobilerecharge.App;
import snj.mobilerecharge.R;
import snj.mobilerecharge.adapters.NumbersAdapter;

public class NumbersFragment extends Fragment {
    RecyclerView listNumbers;
    List<MobileNumber> mobileNumbers;
    NumbersAdapter adapter;
    FloatingActionButton fabAddNum;
    TextView tvHelper;
    FrameLayout formFrame;
    Toolbar toolbar;
    /**
     * Application context rather than the activity, used for the list's layout manager.
     */
    Context context;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_numbers, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // The toolbar, button and helper text must be found before setupNumbersList, because its
        // showNumbers call sets their visibility and title; moving these calls later would
        // dereference null fields.
        setupToolBar(view);
        setupNumAdd(view);
        setupNumbersList(view);
        setupForm(view);
        return view;
    }

    void setupForm(View view) {
        formFrame = view.findViewById(R.id.formFrame);
    }

    void setupNumbersList(View view) {
        listNumbers = view.findViewById(R.id.listNumbers);
        listNumbers.setLayoutManager(new LinearLayoutManager(context));
        listNumbers.setItemAnimator(new DefaultItemAnimator());

        // The adapter starts without data and is filled by showNumbers right after it is attached.
        adapter = new NumbersAdapter(R.layout.number_row, getActivity(), this);
        listNumbers.setAdapter(adapter);
        showNumbers();
    }

    void setupToolBar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    void setupNumAdd(View view) {
        fabAddNum = view.findViewById(R.id.fabAddNum);
        tvHelper = view.findViewById(R.id.tvHelper);

        fabAddNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog();
            }
        });

    }

    void showInputDialog() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FormDialog formDialog = new FormDialog();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The transaction commits asynchronously, while showForm hides the other views at once.
        fragmentTransaction.add(R.id.formFrame, formDialog).commit();
        showForm();
    }

    private void showNumbers() {
        toolbar.setVisibility(View.VISIBLE);
        mobileNumbers = DBMgr.getAllNumbers();
        adapter.updateList(mobileNumbers);
        // Both checks use the fresh list: with 0 numbers the title becomes title_add_number, the
        // helper shows and the list is hidden; with 3 numbers the title is title_saved_numbers,
        // the helper hides and the list shows.
        showRelevantTitleHelp(mobileNumbers.size() == 0);
        toggleList(mobileNumbers.size() > 0);
        fabAddNum.setVisibility(View.VISIBLE);

    }

    void toggleList(boolean visible) {
        listNumbers.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void showForm() {
        toolbar.setVisibility(View.GONE);
        toggleList(false);
        tvHelper.setVisibility(View.GONE);
        fabAddNum.setVisibility(View.GONE);

    }

    public void refreshList() {
        showNumbers();
        Bundle params = new Bundle();
        // Each call logs one added-number event tagged with the current shortened provider, after
        // the list is reloaded.
        App.logEvent(mFirebaseAnalytics, "added_number_" + App.shortenedNetworkProvider, params);
    }

    public void hideForm() {
        toolbar.setVisibility(View.VISIBLE);
        toggleList(true);
        // mobileNumbers is the list from the last showNumbers call, so the helper reappears only
        // if that load was empty; the list itself is made visible either way.
        tvHelper.setVisibility(mobileNumbers.size() == 0 ? View.VISIBLE : View.GONE);
        fabAddNum.setVisibility(View.VISIBLE);
    }

    public void showRelevantTitleHelp(boolean showEmpty) {
        toolbar.setTitle(showEmpty ? R.string.title_add_number : R.string.title_saved_numbers);
        tvHelper.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
    }

    public void removedNumber() {
        Bundle params = new Bundle();
        App.logEvent(mFirebaseAnalytics, "removed_number_" + App.shortenedNetworkProvider, params);
    }
}
