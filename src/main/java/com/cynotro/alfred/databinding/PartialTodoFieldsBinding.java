package com.cynotro.alfred.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynotro.alfred.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding for {@code R.layout.partial_todo_fields}: text inputs, priority chips and
 * quick-due chips.
 */
public final class PartialTodoFieldsBinding implements ViewBinding {
    /**
     * This is the same object as fieldsRoot; both are the cast root view that bind received.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each chip is bound on its own as well as through its group field, so a caller can address
     * one chip directly without searching the ChipGroup.
     */
    @NonNull
    public final Chip chipDueShabbos;

    @NonNull
    public final Chip chipDueToday;

    @NonNull
    public final Chip chipDueTomorrow;

    @NonNull
    public final Chip chipPriorityHigh;

    @NonNull
    public final Chip chipPriorityLow;

    @NonNull
    public final Chip chipPriorityNormal;

    @NonNull
    public final Chip chipPriorityUrgent;

    /**
     * Category and party are MaterialAutoCompleteTextView, unlike the TextInputEditText used for
     * est and tags, so they can show a dropdown of suggestions.
     */
    @NonNull
    public final MaterialAutoCompleteTextView fieldCategory;

    /**
     * The due field is a MaterialButton rather than a text input, so no TextInputLayout wrapper is
     * bound for it.
     */
    @NonNull
    public final MaterialButton fieldDue;

    @NonNull
    public final MaterialButton fieldDueClear;

    @NonNull
    public final TextInputEditText fieldEst;

    @NonNull
    public final MaterialAutoCompleteTextView fieldParty;

    @NonNull
    public final TextInputEditText fieldTags;

    /**
     * This is not found by ID: it is the root view cast to LinearLayout, and it equals rootView.
     */
    @NonNull
    public final LinearLayout fieldsRoot;

    /**
     * Each layout field wraps the matching field view, but bind finds the two by separate IDs, so
     * a renamed ID breaks only its own lookup.
     */
    @NonNull
    public final TextInputLayout layoutCategory;

    @NonNull
    public final TextInputLayout layoutEst;

    @NonNull
    public final TextInputLayout layoutParty;

    @NonNull
    public final TextInputLayout layoutTags;

    /**
     * bind checks only that this group and the priority chips exist somewhere under the root, not
     * that the chips sit inside the group.
     */
    @NonNull
    public final ChipGroup priorityChips;

    @NonNull
    public final ChipGroup quickDueChips;

    private PartialTodoFieldsBinding(@NonNull LinearLayout rootView,
            @NonNull Chip chipDueShabbos, @NonNull Chip chipDueToday, @NonNull Chip chipDueTomorrow,
            @NonNull Chip chipPriorityHigh, @NonNull Chip chipPriorityLow,
            @NonNull Chip chipPriorityNormal, @NonNull Chip chipPriorityUrgent,
            @NonNull MaterialAutoCompleteTextView fieldCategory, @NonNull MaterialButton fieldDue,
            @NonNull MaterialButton fieldDueClear, @NonNull TextInputEditText fieldEst,
            @NonNull MaterialAutoCompleteTextView fieldParty, @NonNull TextInputEditText fieldTags,
            @NonNull LinearLayout fieldsRoot, @NonNull TextInputLayout layoutCategory,
            @NonNull TextInputLayout layoutEst, @NonNull TextInputLayout layoutParty,
            @NonNull TextInputLayout layoutTags, @NonNull ChipGroup priorityChips,
            @NonNull ChipGroup quickDueChips) {
        this.rootView = rootView;
        this.chipDueShabbos = chipDueShabbos;
        this.chipDueToday = chipDueToday;
        this.chipDueTomorrow = chipDueTomorrow;
        this.chipPriorityHigh = chipPriorityHigh;
        this.chipPriorityLow = chipPriorityLow;
        this.chipPriorityNormal = chipPriorityNormal;
        this.chipPriorityUrgent = chipPriorityUrgent;
        this.fieldCategory = fieldCategory;
        this.fieldDue = fieldDue;
        this.fieldDueClear = fieldDueClear;
        this.fieldEst = fieldEst;
        this.fieldParty = fieldParty;
        this.fieldTags = fieldTags;
        this.fieldsRoot = fieldsRoot;
        this.layoutCategory = layoutCategory;
        this.layoutEst = layoutEst;
        this.layoutParty = layoutParty;
        this.layoutTags = layoutTags;
        this.priorityChips = priorityChips;
        this.quickDueChips = quickDueChips;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PartialTodoFieldsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PartialTodoFieldsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the returned view as the form's own root instead of the parent, and the
        // parent is still used for layout params. Attaching is done separately below.
        View root = inflater.inflate(R.layout.partial_todo_fields, parent, false);
        // When attachToParent is true, a null parent makes addView throw a NullPointerException,
        // so callers must pass a real container in that case.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PartialTodoFieldsBinding bind(@NonNull View rootView) {
        int id;
        // Every null lookup breaks out of this labeled block. id keeps the ID that failed, and the
        // code after the block turns it into the error message.
        missingId: {
            id = R.id.chip_due_shabbos;
            Chip chipDueShabbos = ViewBindings.findChildViewById(rootView, id);
            if (chipDueShabbos == null) {
                break missingId;
            }

            id = R.id.chip_due_today;
            Chip chipDueToday = ViewBindings.findChildViewById(rootView, id);
            if (chipDueToday == null) {
                break missingId;
            }

            id = R.id.chip_due_tomorrow;
            Chip chipDueTomorrow = ViewBindings.findChildViewById(rootView, id);
            if (chipDueTomorrow == null) {
                break missingId;
            }

            id = R.id.chip_priority_high;
            Chip chipPriorityHigh = ViewBindings.findChildViewById(rootView, id);
            if (chipPriorityHigh == null) {
                break missingId;
            }

            id = R.id.chip_priority_low;
            Chip chipPriorityLow = ViewBindings.findChildViewById(rootView, id);
            if (chipPriorityLow == null) {
                break missingId;
            }

            id = R.id.chip_priority_normal;
            Chip chipPriorityNormal = ViewBindings.findChildViewById(rootView, id);
            if (chipPriorityNormal == null) {
                break missingId;
            }

            id = R.id.chip_priority_urgent;
            Chip chipPriorityUrgent = ViewBindings.findChildViewById(rootView, id);
            if (chipPriorityUrgent == null) {
                break missingId;
            }

            id = R.id.field_category;
            MaterialAutoCompleteTextView fieldCategory = ViewBindings.findChildViewById(rootView, id);
            if (fieldCategory == null) {
                break missingId;
            }

            id = R.id.field_due;
            MaterialButton fieldDue = ViewBindings.findChildViewById(rootView, id);
            if (fieldDue == null) {
                break missingId;
            }

            id = R.id.field_due_clear;
            MaterialButton fieldDueClear = ViewBindings.findChildViewById(rootView, id);
            if (fieldDueClear == null) {
                break missingId;
            }

            id = R.id.field_est;
            TextInputEditText fieldEst = ViewBindings.findChildViewById(rootView, id);
            if (fieldEst == null) {
                break missingId;
            }

            id = R.id.field_party;
            MaterialAutoCompleteTextView fieldParty = ViewBindings.findChildViewById(rootView, id);
            if (fieldParty == null) {
                break missingId;
            }

            id = R.id.field_tags;
            TextInputEditText fieldTags = ViewBindings.findChildViewById(rootView, id);
            if (fieldTags == null) {
                break missingId;
            }

            // The cast comes after the thirteen lookups above. A non-LinearLayout root that still
            // holds those IDs throws ClassCastException here rather than the missing-ID exception.
            LinearLayout fieldsRoot = (LinearLayout) rootView;

            id = R.id.layout_category;
            TextInputLayout layoutCategory = ViewBindings.findChildViewById(rootView, id);
            if (layoutCategory == null) {
                break missingId;
            }

            id = R.id.layout_est;
            TextInputLayout layoutEst = ViewBindings.findChildViewById(rootView, id);
            if (layoutEst == null) {
                break missingId;
            }

            id = R.id.layout_party;
            TextInputLayout layoutParty = ViewBindings.findChildViewById(rootView, id);
            if (layoutParty == null) {
                break missingId;
            }

            id = R.id.layout_tags;
            TextInputLayout layoutTags = ViewBindings.findChildViewById(rootView, id);
            if (layoutTags == null) {
                break missingId;
            }

            id = R.id.priority_chips;
            ChipGroup priorityChips = ViewBindings.findChildViewById(rootView, id);
            if (priorityChips == null) {
                break missingId;
            }

            id = R.id.quick_due_chips;
            ChipGroup quickDueChips = ViewBindings.findChildViewById(rootView, id);
            if (quickDueChips == null) {
                break missingId;
            }

            // The arguments follow the constructor's order, and the root is passed twice, once as
            // rootView and once as fieldsRoot.
            return new PartialTodoFieldsBinding((LinearLayout) rootView, chipDueShabbos,
                    chipDueToday, chipDueTomorrow, chipPriorityHigh, chipPriorityLow,
                    chipPriorityNormal, chipPriorityUrgent, fieldCategory, fieldDue, fieldDueClear,
                    fieldEst, fieldParty, fieldTags, fieldsRoot, layoutCategory, layoutEst,
                    layoutParty, layoutTags, priorityChips, quickDueChips);
        }
        // For example, if both field_est and layout_est were missing, only field_est would be
        // reported, because it is checked first and the block exits at once.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
