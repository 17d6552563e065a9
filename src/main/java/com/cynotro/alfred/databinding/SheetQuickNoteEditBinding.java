/*
 * Binds the quick-note editing sheet, whose root is a ScrollView holding title and body inputs, a
 * heading, and pin, save and delete buttons. inflate creates the layout and passes its root to
 * bind. bind looks up the six children by ID in a fixed order and throws naming the first missing
 * one; otherwise it returns an instance whose fields are set once.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Binding for {@code R.layout.sheet_quick_note_edit}.
 */
public final class SheetQuickNoteEditBinding implements ViewBinding {
    /**
     * No public field points at the root here, unlike the other bindings, so getRoot is the only
     * way to reach the ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextInputEditText noteEditBody;

    @NonNull
    public final MaterialButton noteEditDelete;

    @NonNull
    public final TextView noteEditHeading;

    @NonNull
    public final MaterialButton noteEditPin;

    @NonNull
    public final MaterialButton noteEditSave;

    @NonNull
    public final TextInputEditText noteEditTitle;

    private SheetQuickNoteEditBinding(@NonNull ScrollView rootView,
            @NonNull TextInputEditText noteEditBody, @NonNull MaterialButton noteEditDelete,
            @NonNull TextView noteEditHeading, @NonNull MaterialButton noteEditPin,
            @NonNull MaterialButton noteEditSave, @NonNull TextInputEditText noteEditTitle) {
        this.rootView = rootView;
        this.noteEditBody = noteEditBody;
        this.noteEditDelete = noteEditDelete;
        this.noteEditHeading = noteEditHeading;
        this.noteEditPin = noteEditPin;
        this.noteEditSave = noteEditSave;
        this.noteEditTitle = noteEditTitle;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetQuickNoteEditBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetQuickNoteEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false makes the inflater return the sheet's own ScrollView instead of the parent, which
        // bind needs for its cast. Any attaching happens just below.
        View root = inflater.inflate(R.layout.sheet_quick_note_edit, parent, false);
        // attachToParent true with a null parent fails with a NullPointerException from addView,
        // so a container is required whenever attaching.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetQuickNoteEditBinding bind(@NonNull View rootView) {
        int id;
        // A missing view breaks out of this block with id still set to its ID, which the code
        // after the block reports.
        missingId: {
            id = R.id.note_edit_body;
            TextInputEditText noteEditBody = ViewBindings.findChildViewById(rootView, id);
            if (noteEditBody == null) {
                break missingId;
            }

            id = R.id.note_edit_delete;
            MaterialButton noteEditDelete = ViewBindings.findChildViewById(rootView, id);
            if (noteEditDelete == null) {
                break missingId;
            }

            id = R.id.note_edit_heading;
            TextView noteEditHeading = ViewBindings.findChildViewById(rootView, id);
            if (noteEditHeading == null) {
                break missingId;
            }

            id = R.id.note_edit_pin;
            MaterialButton noteEditPin = ViewBindings.findChildViewById(rootView, id);
            if (noteEditPin == null) {
                break missingId;
            }

            id = R.id.note_edit_save;
            MaterialButton noteEditSave = ViewBindings.findChildViewById(rootView, id);
            if (noteEditSave == null) {
                break missingId;
            }

            id = R.id.note_edit_title;
            TextInputEditText noteEditTitle = ViewBindings.findChildViewById(rootView, id);
            if (noteEditTitle == null) {
                break missingId;
            }

            // The ScrollView cast happens only after all six lookups pass, so a root of another
            // type that holds every ID fails here with ClassCastException.
            return new SheetQuickNoteEditBinding((ScrollView) rootView, noteEditBody, noteEditDelete,
                    noteEditHeading, noteEditPin, noteEditSave, noteEditTitle);
        }
        // For example, with note_edit_pin absent, the first three lookups pass, id is
        // R.id.note_edit_pin, and the message names that resource, while save and title are never
        // checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
