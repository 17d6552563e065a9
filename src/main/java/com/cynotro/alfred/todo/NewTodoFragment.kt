package com.cynotro.alfred.todo

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.FragmentNewTodoBinding
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.TodosMeta
import com.google.android.material.snackbar.Snackbar
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The new to-do screen: one brain dump line, expandable to the full fields.
 *
 * Two flavours:
 *
 *  * **One-shot**: Save returns to wherever you came from.
 *  * **Stay-for-another**: Save clears the fields, keeps the screen open and the keyboard up so
 *    you can enter the next one; a snackbar confirms each.
 *
 * Arguments (all optional):
 *  * `card_key` — card to pre-fill the fields from.
 *  * `category` — category to preselect (a group name, or "Alfred").
 *  * `stay` — run the keep-open loop above.
 *  * `text` — pre-filled text for the brain dump.
 */
class NewTodoFragment : Fragment(R.layout.fragment_new_todo) {

    companion object {
        // The card key to pre-fill the fields from, or null when quick-created.
        const val ARG_CARD_KEY = "card_key"
        const val ARG_CATEGORY = "category"
        const val ARG_STAY = "stay"
        // Pre-filled text for the brain dump.
        const val ARG_TEXT = "text"
    }

    private var _binding: FragmentNewTodoBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    private lateinit var store: TodoStore
    private lateinit var fields: TodoFields

    /** Client-generated id sent with the create; renewed after each stay-open save. */
    private var clientId = UUID.randomUUID().toString()
    /**
     * Blocks a second submit while one is in flight, since both the button and the keyboard's Done
     * call save().
     */
    private var saving = false

    /** Whether to reopen the loop after a save — see the class kdoc. */
    private val stayForAnother: Boolean get() = arguments?.getBoolean(ARG_STAY) == true

    /** The card key to pre-fill from, if arrived via a card (else null = quick-create). */
    private val cardKey: String? get() = arguments?.getString(ARG_CARD_KEY)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentNewTodoBinding.bind(view)
        store = TodoStore.get(requireContext())

        // Populate the suggestions from the cached page (or the defaults on a cold start), then
        // pre-fill from the card (or blank, for quick-create); arriving via a card opens the full
        // fields. On a fresh start, preselect the caller's category.
        fields = TodoFields(binding.newTodoFields, childFragmentManager,
            store.state.value.zone, store::now)
        // With no cached page yet, an empty default meta still lets the suggestions attach.
        val meta: TodosMeta = store.state.value.page?.meta ?: TodosMeta()
        fields.attachSuggestions(meta)
        fields.prefillFromCard(cardKey)
        if (cardKey != null) showFields()
        // Only on a fresh start, so a restored instance keeps whatever category the user picked
        // since.
        if (savedInstanceState == null) {
            arguments?.getString(ARG_CATEGORY)?.let { fields.setCategory(it) }
        }

        // Alfred checkbox = a quick toggle for the agent category. Its state mirrors the fields'
        // current category so a card pre-fill or preselect that chose "Alfred" checks it on load.
        binding.newTodoAlfred.isChecked = fields.category() == BoardHelpers.ALFRED_CATEGORY
        // Unchecking clears the category only if it is still "Alfred", so another category chosen
        // meanwhile survives.
        binding.newTodoAlfred.setOnCheckedChangeListener { _, on ->
            if (on) fields.setCategory(BoardHelpers.ALFRED_CATEGORY)
            else if (fields.category() == BoardHelpers.ALFRED_CATEGORY) fields.setCategory(null)
        }
        // Pre-filled text: drop it into the brain dump and put the cursor at the end.
        val prefill = arguments?.getString(ARG_TEXT)?.takeIf { it.isNotBlank() }
        // Skipped on restore so the user's edits to the text are not overwritten by the argument.
        if (prefill != null && savedInstanceState == null) {
            binding.newTodoText.setText(prefill)
            binding.newTodoText.setSelection(prefill.length)
        }

        binding.newTodoBack.contentDescription =
            getString(if (stayForAnother) R.string.back_home else R.string.back_todo)
        binding.newTodoBack.setOnClickListener { findNavController().navigateUp() }
        binding.newTodoMore.setOnClickListener { toggleFields() }
        binding.newTodoSave.setOnClickListener { save() }
        // Keyboard's Done action == Save, same as the button.
        binding.newTodoText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { save(); true } else false
        }
        binding.newTodoText.requestFocus()
        showKeyboard()
    }

    // Keep the keyboard always visible while open, leaving the adjust mode as it was. Whatever was
    // there is restored on stop.
    private var previousSoftInput = 0

    override fun onStart() {
        super.onStart()
        val window = requireActivity().window
        // Saved here and restored in onStop so the host activity gets its own mode back.
        previousSoftInput = window.attributes.softInputMode
        // Only the state bits are replaced; the adjust bits in the rest of the mode are kept.
        window.setSoftInputMode((previousSoftInput and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE.inv()) or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    override fun onStop() {
        requireActivity().window.setSoftInputMode(previousSoftInput)
        super.onStop()
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    /**
     * Request the IME on the brain-dump field. Called on open and after each stay-open save; the
     * soft-input request is repeated a frame later.
     */
    private fun showKeyboard() {
        val field = binding.newTodoText
        // Explicitly show the keyboard rather than relying on focus-driven auto-show.
        WindowCompat.getInsetsController(requireActivity().window, field)
            .show(WindowInsetsCompat.Type.ime())
        field.post {
            // The view may be gone by the time the posted block runs.
            if (_binding == null) return@post
            field.requestFocus()  // post() runs a frame later; refocus defensively before showing
            val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
            imm?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /** Flip the full-field panel open/closed. */
    private fun toggleFields() {
        if (binding.newTodoFields.root.visibility == View.VISIBLE) {
            binding.newTodoFields.root.visibility = View.GONE
            binding.newTodoMore.setText(R.string.new_todo_more)
        } else {
            showFields()
        }
    }

    /** Open the full-field panel. */
    private fun showFields() {
        binding.newTodoFields.root.visibility = View.VISIBLE
        binding.newTodoMore.setText(R.string.new_todo_less)
    }

    /**
     * Submit the to-do. Reports the outcome via a snackbar; in stay mode it then resets for
     * another, otherwise it closes.
     */
    private fun save() {
        if (saving) return
        // Whitespace-only input counts as empty and is rejected before any request.
        val text = binding.newTodoText.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            snack(getString(R.string.new_todo_empty))
            return
        }
        saving = true
        binding.newTodoSave.isEnabled = false
        // Captured so this request keeps its id even if clientId is renewed before it finishes. A
        // failed save leaves clientId unchanged, so a retry sends the same id.
        val cid = clientId
        viewLifecycleOwner.lifecycleScope.launch {
            val outcome = store.create(text, fields = fields.createFields(),
                clientId = cid, source = AlfredApi.SOURCE_TEXT)
            // Cleared before the view check so the guard never stays set.
            saving = false
            if (_binding == null) return@launch
            binding.newTodoSave.isEnabled = true
            // Queued counts as saved (the form closes or resets) plus a message; Failed keeps the
            // text and fields for another try.
            when (outcome) {
                is TodoOutcome.Ok -> onSaved(outcome.todo?.displayTitle ?: text)
                is TodoOutcome.Queued -> { onSaved(text); snack(outcome.message) }
                is TodoOutcome.Failed -> snack(outcome.message)
            }
        }
    }

    /** A save landed: leave (one-shot) or clear the form and keep the loop open (stay mode). */
    private fun onSaved(title: String) {
        if (!stayForAnother) {
            // One-shot mode leaves after a save.
            findNavController().popBackStack()
            return
        }
        // A fresh id so the next to-do is not sent with the previous one's id.
        clientId = UUID.randomUUID().toString()
        binding.newTodoText.setText("")
        binding.newTodoFields.root.visibility = View.GONE
        binding.newTodoMore.setText(R.string.new_todo_more)
        fields.load(null)
        // Reset the chip state but keep the caller's assigned category.
        val assigned = arguments?.getString(ARG_CATEGORY)
        if (assigned != null) fields.setCategory(assigned)
        // This fires the checkbox listener, which then re-applies the current category and changes
        // nothing.
        binding.newTodoAlfred.isChecked = fields.category() == BoardHelpers.ALFRED_CATEGORY
        showKeyboard()
        snack(getString(R.string.new_todo_saved, title))
    }

    private fun snack(message: String) {
        // A message after the view is destroyed is dropped.
        val root = _binding?.root ?: return
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
    }
}
