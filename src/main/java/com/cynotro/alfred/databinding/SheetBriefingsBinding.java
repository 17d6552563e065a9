/*
 * Binds the briefings sheet: title and unread labels, a mark-all button, a review card with text
 * and action, a scrolling list with a footer, and three included sub-layouts for an offline strip,
 * a list skeleton and a state view. bind resolves each plain view by ID. For an include, bind
 * finds the included root by ID and hands it to that include's own binding class, storing the
 * nested result as a field. A missing ID stops binding with the name of the first one absent;
 * otherwise each field is set once.
 */
package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Binding for {@code R.layout.sheet_briefings}, including the bound offline-strip,
 * list-skeleton and state includes.
 */
public final class SheetBriefingsBinding implements ViewBinding {
    /**
     * This is the same object as briefingsRoot, because bind passes the cast root for both.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView briefingsFooter;

    /**
     * The list and briefingsScroll are separate fields found independently, and bind does not
     * check how they are nested.
     */
    @NonNull
    public final RecyclerView briefingsList;

    @NonNull
    public final MaterialButton briefingsMarkAll;

    /**
     * This is a nested binding, not a View: reach the included layout's root through its getRoot
     * and its children through its own fields.
     */
    @NonNull
    public final ViewOfflineStripBinding briefingsOffline;

    @NonNull
    public final TextView briefingsReviewAction;

    @NonNull
    public final MaterialCardView briefingsReviewRow;

    @NonNull
    public final TextView briefingsReviewText;

    /**
     * This is not found by ID; it is the root view cast to LinearLayout.
     */
    @NonNull
    public final LinearLayout briefingsRoot;

    @NonNull
    public final NestedScrollView briefingsScroll;

    /**
     * This is a nested binding built from the view under R.id.briefings_skeleton, in the same way
     * as briefingsOffline.
     */
    @NonNull
    public final ViewListSkeletonBinding briefingsSkeleton;

    /**
     * This is a nested binding built from the view under R.id.briefings_state, which is the last
     * include that bind resolves.
     */
    @NonNull
    public final ViewStateBinding briefingsState;

    @NonNull
    public final TextView briefingsTitle;

    @NonNull
    public final TextView briefingsUnread;

    private SheetBriefingsBinding(@NonNull LinearLayout rootView,
            @NonNull TextView briefingsFooter, @NonNull RecyclerView briefingsList,
            @NonNull MaterialButton briefingsMarkAll, @NonNull ViewOfflineStripBinding briefingsOffline,
            @NonNull TextView briefingsReviewAction, @NonNull MaterialCardView briefingsReviewRow,
            @NonNull TextView briefingsReviewText, @NonNull LinearLayout briefingsRoot,
            @NonNull NestedScrollView briefingsScroll,
            @NonNull ViewListSkeletonBinding briefingsSkeleton,
            @NonNull ViewStateBinding briefingsState, @NonNull TextView briefingsTitle,
            @NonNull TextView briefingsUnread) {
        this.rootView = rootView;
        this.briefingsFooter = briefingsFooter;
        this.briefingsList = briefingsList;
        this.briefingsMarkAll = briefingsMarkAll;
        this.briefingsOffline = briefingsOffline;
        this.briefingsReviewAction = briefingsReviewAction;
        this.briefingsReviewRow = briefingsReviewRow;
        this.briefingsReviewText = briefingsReviewText;
        this.briefingsRoot = briefingsRoot;
        this.briefingsScroll = briefingsScroll;
        this.briefingsSkeleton = briefingsSkeleton;
        this.briefingsState = briefingsState;
        this.briefingsTitle = briefingsTitle;
        this.briefingsUnread = briefingsUnread;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetBriefingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetBriefingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the returned view as the sheet's own root instead of the parent, so
        // bind casts the right view. Any attaching happens below.
        View root = inflater.inflate(R.layout.sheet_briefings, parent, false);
        // A true attachToParent with a null parent throws a NullPointerException from addView, so
        // both must be given together.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetBriefingsBinding bind(@NonNull View rootView) {
        int id;
        // Any null lookup, including an include's root, breaks out of this block to the throw. id
        // still holds the failing ID at that point.
        missingId: {
            id = R.id.briefings_footer;
            TextView briefingsFooter = ViewBindings.findChildViewById(rootView, id);
            if (briefingsFooter == null) {
                break missingId;
            }

            id = R.id.briefings_list;
            RecyclerView briefingsList = ViewBindings.findChildViewById(rootView, id);
            if (briefingsList == null) {
                break missingId;
            }

            id = R.id.briefings_mark_all;
            MaterialButton briefingsMarkAll = ViewBindings.findChildViewById(rootView, id);
            if (briefingsMarkAll == null) {
                break missingId;
            }

            id = R.id.briefings_offline;
            // For an include, this ID names the included layout's root within this tree, so the
            // lookup yields a plain View rather than a typed widget.
            View viewbindingIncludedBriefingsOffline = ViewBindings.findChildViewById(rootView, id);
            if (viewbindingIncludedBriefingsOffline == null) {
                break missingId;
            }
            // This runs only after the null check, so the nested bind is never handed null. Any
            // views missing inside the include are left to the nested class.
            ViewOfflineStripBinding briefingsOffline = ViewOfflineStripBinding.bind(viewbindingIncludedBriefingsOffline);

            id = R.id.briefings_review_action;
            TextView briefingsReviewAction = ViewBindings.findChildViewById(rootView, id);
            if (briefingsReviewAction == null) {
                break missingId;
            }

            id = R.id.briefings_review_row;
            MaterialCardView briefingsReviewRow = ViewBindings.findChildViewById(rootView, id);
            if (briefingsReviewRow == null) {
                break missingId;
            }

            id = R.id.briefings_review_text;
            TextView briefingsReviewText = ViewBindings.findChildViewById(rootView, id);
            if (briefingsReviewText == null) {
                break missingId;
            }

            // The cast runs after the first seven lookups. A root of another type would throw
            // ClassCastException here, before briefings_scroll is tried.
            LinearLayout briefingsRoot = (LinearLayout) rootView;

            id = R.id.briefings_scroll;
            NestedScrollView briefingsScroll = ViewBindings.findChildViewById(rootView, id);
            if (briefingsScroll == null) {
                break missingId;
            }

            id = R.id.briefings_skeleton;
            View viewbindingIncludedBriefingsSkeleton = ViewBindings.findChildViewById(rootView, id);
            if (viewbindingIncludedBriefingsSkeleton == null) {
                break missingId;
            }
            // The skeleton include is resolved the same way as the offline strip: find its root by
            // ID, then bind it with its own class.
            ViewListSkeletonBinding briefingsSkeleton = ViewListSkeletonBinding.bind(viewbindingIncludedBriefingsSkeleton);

            id = R.id.briefings_state;
            View viewbindingIncludedBriefingsState = ViewBindings.findChildViewById(rootView, id);
            if (viewbindingIncludedBriefingsState == null) {
                break missingId;
            }
            // This is the third and last include, again handed to its own binding class once its
            // root is found.
            ViewStateBinding briefingsState = ViewStateBinding.bind(viewbindingIncludedBriefingsState);

            id = R.id.briefings_title;
            TextView briefingsTitle = ViewBindings.findChildViewById(rootView, id);
            if (briefingsTitle == null) {
                break missingId;
            }

            id = R.id.briefings_unread;
            TextView briefingsUnread = ViewBindings.findChildViewById(rootView, id);
            if (briefingsUnread == null) {
                break missingId;
            }

            // The root appears twice in the arguments, once as rootView and once as briefingsRoot.
            // The three nested bindings go in the constructor's positions for them.
            return new SheetBriefingsBinding((LinearLayout) rootView, briefingsFooter, briefingsList,
                    briefingsMarkAll, briefingsOffline, briefingsReviewAction, briefingsReviewRow,
                    briefingsReviewText, briefingsRoot, briefingsScroll, briefingsSkeleton,
                    briefingsState, briefingsTitle, briefingsUnread);
        }
        // For example, if the offline include were absent, id would be R.id.briefings_offline, and
        // the message would name it before any later view is tried.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
