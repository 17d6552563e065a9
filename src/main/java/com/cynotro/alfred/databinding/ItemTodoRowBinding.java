package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * Binding for {@code R.layout.item_todo_row}.
 */
public final class ItemTodoRowBinding implements ViewBinding {
    /**
     * This is the same object as rowRoot, because bind casts the root view once for each field.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView rowBadge;

    @NonNull
    public final MaterialCheckBox rowCheck;

    @NonNull
    public final TextView rowComments;

    @NonNull
    public final TextView rowMeta;

    @NonNull
    public final TextView rowPending;

    @NonNull
    public final TextView rowQueued;

    /**
     * This view is not looked up by ID: bind casts the root view itself, so it is the whole row
     * rather than a child.
     */
    @NonNull
    public final LinearLayout rowRoot;

    @NonNull
    public final TextView rowSnoozed;

    @NonNull
    public final TextView rowTitle;

    private ItemTodoRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowBadge,
            @NonNull MaterialCheckBox rowCheck, @NonNull TextView rowComments,
            @NonNull TextView rowMeta, @NonNull TextView rowPending, @NonNull TextView rowQueued,
            @NonNull LinearLayout rowRoot, @NonNull TextView rowSnoozed,
            @NonNull TextView rowTitle) {
        this.rootView = rootView;
        this.rowBadge = rowBadge;
        this.rowCheck = rowCheck;
        this.rowComments = rowComments;
        this.rowMeta = rowMeta;
        this.rowPending = rowPending;
        this.rowQueued = rowQueued;
        this.rowRoot = rowRoot;
        this.rowSnoozed = rowSnoozed;
        this.rowTitle = rowTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTodoRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTodoRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always given false so that it returns the row's own root and not the
        // parent, while the parent still supplies layout params. Attaching to the parent is done
        // by hand below.
        View root = inflater.inflate(R.layout.item_todo_row, parent, false);
        // When attachToParent is true, parent must be non-null, or addView is called on null and
        // throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTodoRowBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this labeled block to the throw below. Because id holds
        // the last ID tried, the message names the first missing view in this lookup order.
        missingId: {
            id = R.id.row_badge;
            TextView rowBadge = ViewBindings.findChildViewById(rootView, id);
            if (rowBadge == null) {
                break missingId;
            }

            id = R.id.row_check;
            MaterialCheckBox rowCheck = ViewBindings.findChildViewById(rootView, id);
            if (rowCheck == null) {
                break missingId;
            }

            id = R.id.row_comments;
            TextView rowComments = ViewBindings.findChildViewById(rootView, id);
            if (rowComments == null) {
                break missingId;
            }

            id = R.id.row_meta;
            TextView rowMeta = ViewBindings.findChildViewById(rootView, id);
            if (rowMeta == null) {
                break missingId;
            }

            id = R.id.row_pending;
            TextView rowPending = ViewBindings.findChildViewById(rootView, id);
            if (rowPending == null) {
                break missingId;
            }

            id = R.id.row_queued;
            TextView rowQueued = ViewBindings.findChildViewById(rootView, id);
            if (rowQueued == null) {
                break missingId;
            }

            // This cast throws ClassCastException if the root is not a LinearLayout, and it is
            // reached only after the first six lookups have passed.
            LinearLayout rowRoot = (LinearLayout) rootView;

            id = R.id.row_snoozed;
            TextView rowSnoozed = ViewBindings.findChildViewById(rootView, id);
            if (rowSnoozed == null) {
                break missingId;
            }

            id = R.id.row_title;
            TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
            if (rowTitle == null) {
                break missingId;
            }

            return new ItemTodoRowBinding((LinearLayout) rootView, rowBadge, rowCheck, rowComments,
                    rowMeta, rowPending, rowQueued, rowRoot, rowSnoozed, rowTitle);
        }
        // For example, if row_meta is absent, id still equals R.id.row_meta here, and the message
        // ends with that ID's full resource name in package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
