/*
 * Lists every stored tag in a checkable list and lets the user create, rename and delete tags,
 * keeping the database and the on-screen adapter in step. onCreateView loads the tags once through
 * DatabaseHandler into an ArrayAdapter. The listeners it installs all capture that same handler,
 * adapter and list, so each edit writes to the database first and then updates the adapter instead
 * of reloading. A long press starts a contextual action bar whose delete action removes the
 * checked tags, a tap opens a rename dialog, and the floating button opens a create dialog.
 */
package me.solvadex.togoto.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import me.solvadex.togoto.MainActivity;
import me.solvadex.togoto.R;
import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Tag;
import me.solvadex.togoto.services.Utils;

public class TagsFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public TagsFragment() {
    }

    /**
     * Initialize all the view elements. Add OnClickListeners to the list and the FAB.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View object
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.tags_fragment, container, false);
        // Without this call onCreateOptionsMenu below is never invoked, so the menu items left by
        // the activity would stay visible on this screen.
        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).showActionBarAndSetTitle(getString(R.string.tags_list_title));

        // database connexion
        final DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
        List<Tag> tags = db.getAllTags();
        // The multiple-choice row layout draws a checkbox next to each tag, and ArrayAdapter fills
        // each row's text from Tag.toString().
        final ArrayAdapter<Tag> adapter = new ArrayAdapter<Tag>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, tags);

        final ListView tagsList = (ListView) rootView.findViewById(R.id.tagsList);
        tagsList.setAdapter(adapter);

        // Contextual Action bar
        tagsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // In MULTIPLE_MODAL mode a long press checks the row and starts an action mode, then every
        // later check change goes through onItemCheckedStateChanged.
        tagsList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.setTitle(R.string.select_tags);
                // The action mode starts with exactly one row checked, so the initial subtitle
                // uses the quantity 1.
                mode.setSubtitle(getResources().getQuantityString(R.plurals.multiple_tag_selected, 1));
                mode.getMenuInflater().inflate(R.menu.cab_tags, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.cab_tags_delete:
                        // Positions that were checked and then unchecked stay in this map with a
                        // false value. For example, checking rows 0 and 2 and then unchecking 0
                        // gives keys {0, 2} with values {false, true}, so only row 2 is collected.
                        SparseBooleanArray checked = tagsList.getCheckedItemPositions();
                        // Tags are gathered before any removal because removing from the adapter
                        // shifts the positions that keyAt still refers to.
                        List<Tag> toRemove = new ArrayList<Tag>();

                        // find tags to delete
                        for (int i = 0; i < checked.size(); i++) {
                            Tag tag = (Tag) tagsList.getItemAtPosition(checked.keyAt(i));
                            if (checked.valueAt(i)) {
                                toRemove.add(tag);
                            }
                        }

                        // delete tags in database and remove them from the list
                        for (Tag tag : toRemove) {
                            // The tag is deleted from the database before it leaves the adapter.
                            // adapter.remove finds it by equality, and this is the same object the
                            // adapter returned.
                            db.deleteTag(tag);
                            adapter.remove(tag);
                        }
                        adapter.notifyDataSetChanged();
                        // Finishing the mode closes the contextual bar, which ends the
                        // multi-select session.
                        mode.finish();
                        break;
                    default:
                        break;
                }
                // Every click is reported as handled, including ids that reach the default branch.
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {
                // With three rows checked, 3 is passed both to choose the plural form and as the
                // format argument of the resulting string.
                final int selectCount = tagsList.getCheckedItemCount();
                mode.setSubtitle(String.format(getResources().getQuantityString(R.plurals.multiple_tag_selected, selectCount), selectCount));
            }
        });

        // modify tag on click
        tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // This is the adapter's own instance, so renaming it at the positive button
                // updates the row in place once notifyDataSetChanged runs, without re-adding it.
                final Tag tag = adapter.getItem(position);

                // build AlertDialog
                AlertDialog.Builder inputAlert = new AlertDialog.Builder(((MainActivity)getActivity()).getSupportActionBar().getThemedContext());
                inputAlert.setTitle(R.string.tag_modify_dialog_title);
                inputAlert.setMessage(R.string.tag_modify_hint);

                // Set an EditText view to get user input
                final EditText userInput = new EditText(getActivity());
                userInput.setText(tag.getName());
                // Converts 20dp to pixels for the current screen; at density 2.0 this is 40px. It
                // is used as the left and right spacing around the input field.
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        getResources().getDisplayMetrics());
                inputAlert.setView(userInput, margin, 0, margin, 0);

                // OnClickListeners
                inputAlert.setPositiveButton(R.string.tag_modify_submit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Empty input closes the dialog without touching the tag. Text
                                // made only of spaces has a non-zero length and is saved.
                                if (userInput.getText().length() == 0) {
                                    dialog.dismiss();
                                    return;
                                }
                                tag.setName(userInput.getText().toString());
                                // The database is written before the list is refreshed, so the row
                                // only shows a name that has been sent to the handler.
                                db.updateTag(tag);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });
                inputAlert.setNegativeButton(R.string.tag_modify_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                // show AlertDialog
                AlertDialog alertDialog = inputAlert.create();
                // Asks for the soft keyboard as soon as the dialog window appears. The mode is set
                // on the created dialog before show so it applies from the first frame.
                alertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.show();
            }
        });

        // add tag FAB
        FloatingActionButton button = (FloatingActionButton) rootView.findViewById(R.id.addNewTagButton);
        // Same dialog flow as renaming, except the field starts empty and a new Tag is built from
        // the text.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // build AlertDialog
                AlertDialog.Builder inputAlert = new AlertDialog.Builder(((MainActivity)getActivity()).getSupportActionBar().getThemedContext());
                inputAlert.setTitle(R.string.tag_create_dialog_title);
                inputAlert.setMessage(R.string.tag_create_hint);

                // Set an EditText view to get user input
                final EditText userInput = new EditText(getActivity());
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        getResources().getDisplayMetrics());
                inputAlert.setView(userInput, margin, 0, margin, 0);

                inputAlert.setPositiveButton(R.string.tag_create_submit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (userInput.getText().length() == 0) {
                                    dialog.dismiss();
                                    return;
                                }
                                final Tag newTag = new Tag(userInput.getText().toString());
                                // The tag is stored first, then appended to the end of the
                                // adapter, so a new tag appears last until the list is reloaded
                                // from the database.
                                db.createTag(newTag);
                                adapter.add(newTag);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });
                inputAlert.setNegativeButton(R.string.tag_create_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                // show AlertDialog
                AlertDialog alertDialog = inputAlert.create();
                alertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.show();
            }
        });


        // Closes any soft keyboard that is still open when this screen's view is built.
        Utils.hideKeyboard(getActivity(), rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setDrawerItemChecked(1);
    }

    /**
     * Override base method to clear the options menu
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already placed in the menu by the activity, so this screen shows no
        // options items of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

}
