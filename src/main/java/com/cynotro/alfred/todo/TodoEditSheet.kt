package com.cynotro.alfred.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cynotro.alfred.R
import com.cynotro.alfred.databinding.ItemTodoCommentBinding
import com.cynotro.alfred.databinding.SheetTodoEditBinding
import com.cynotro.alfred.net.Todo
import com.cynotro.alfred.net.TodoComment
import com.cynotro.alfred.net.TodosMeta
import com.cynotro.alfred.ui.Links
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.UUID

/**
 * The todo editor — a bottom sheet that pre-fills every editable field from the row,
 * sends only what changed as one PATCH, and also carries the row's comment thread.
 */
class TodoEditSheet : BottomSheetDialogFragment() {

    private var _binding: SheetTodoEditBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; throws outside that window.
     */
    private val binding get() = _binding!!

    private lateinit var store: TodoStore
    private lateinit var fields: TodoFields

    /** The row being edited. */
    private var todo: Todo? = null

    /** The row's comment thread, as last loaded. */
    private var comments: List<TodoComment> = emptyList()

    /** True once a fetch has succeeded; posting waits for it. */
    private var commentsLoaded = false

    /**
     * Client id for the next comment; renewed only after a successful post, so a retry
     * re-sends the same id.
     */
    private var commentClientId: String = UUID.randomUUID().toString()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetTodoEditBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store = TodoStore.get(requireContext())
        // A missing id argument reads as 0.
        val id = requireArguments().getInt(ARG_ID)

        val cached = store.state.value.todos.find { it.id == id }
        if (cached != null) {
            bindRow(cached)
            return
        }

        // Not in the loaded list: fetch the row before showing the editor.
        binding.root.visibility = View.INVISIBLE // hold the dialog's size while loading
        viewLifecycleOwner.lifecycleScope.launch {
            val fetched = store.fetch(id)
            // The fetch suspends, so the view may have been destroyed meanwhile; a null binding
            // means the result is dropped.
            if (_binding == null) return@launch
            if (fetched == null) {
                Toast.makeText(requireContext(), R.string.todo_open_missing, Toast.LENGTH_LONG).show()
                dismissAllowingStateLoss()
                return@launch
            }
            binding.root.visibility = View.VISIBLE
            bindRow(fetched)
        }
    }

    private fun bindRow(row: Todo) {
        val state = store.state.value
        todo = row
        fields = TodoFields(binding.editFields, childFragmentManager, state.zone, store::now)
        // Fall back to a default meta when no page has loaded yet.
        fields.attachSuggestions(state.page?.meta ?: TodosMeta())
        fields.load(row)

        binding.editTitle.setText(row.title ?: row.displayTitle)

        binding.editSave.setOnClickListener { save(row) }
        binding.editDrop.setOnClickListener { drop(row) }
        bindComments(row)
    }

    // ── COMMENTS ──────────────────────────────────────────────────────────────

    private fun bindComments(row: Todo) {
        binding.commentSend.setOnClickListener { sendComment(row) }
        binding.commentSend.isEnabled = false        // until the list has loaded
        // Toggling the checkbox re-renders so the hint and the send label follow it.
        binding.commentAnswer.setOnCheckedChangeListener { _, _ -> renderComments() }
        loadComments(row)
    }

    private fun loadComments(row: Todo) {
        val binding = _binding ?: return
        binding.commentsStatus.setText(R.string.comments_loading)
        binding.commentsStatus.setOnClickListener(null)
        viewLifecycleOwner.lifecycleScope.launch {
            val fetched = store.comments(row.id)
            val b = _binding ?: return@launch
            if (fetched == null) {
                b.commentsStatus.setText(R.string.comments_failed)
                b.commentsStatus.setOnClickListener { loadComments(row) }
                return@launch
            }
            // Clears the retry handler a failed load may have left on the status line.
            b.commentsStatus.setOnClickListener(null)
            comments = fetched
            commentsLoaded = true
            b.commentSend.isEnabled = true
            renderComments()
            // Runs only after the first successful load, so the comment rows already exist when
            // the scroll offset is read.
            if (requireArguments().getBoolean(ARG_FOCUS)) focusComments()
        }
    }

    private fun renderComments() {
        val b = _binding ?: return
        val open = CommentsUi.openQuestion(comments)

        b.commentsTitle.text = if (comments.isEmpty())
            getString(R.string.comments_title)
        else
            getString(R.string.comments_title_count, comments.size)

        b.commentsStatus.visibility =
            if (comments.isEmpty()) View.VISIBLE else View.GONE
        // Always reset here, which also replaces a "failed" status from an earlier load; it shows
        // only for an empty thread.
        b.commentsStatus.setText(R.string.comments_empty)

        val inflater = LayoutInflater.from(b.root.context)
        // The list is rebuilt in full on every render, including each toggle of the answer
        // checkbox.
        b.commentsList.removeAllViews()
        for (c in comments) {
            val row = ItemTodoCommentBinding.inflate(inflater, b.commentsList, false)
            row.commentHead.text =
                CommentsUi.head(c, open, store.now().toEpochMilli(), store.state.value.zone)
            row.commentBody.text = Links.spannable(c.body, requireContext().getColor(R.color.alfred_accent)) {
                Links.openInBrowser(row.commentBody, it)
            }
            Links.enableLinkTaps(row.commentBody)

            // Highlight the open question.
            if (open != null && c.id == open.id) {
                row.commentRoot.setBackgroundResource(R.drawable.bg_comment_open)
            }
            if (c.kind == "reply") {
                (row.root.layoutParams as ViewGroup.MarginLayoutParams).marginStart =
                    resources.getDimensionPixelSize(R.dimen.comment_reply_indent)
            }
            b.commentsList.addView(row.root)
        }

        // The addressing row is offered only while a question is open.
        b.commentAnswer.visibility = if (open != null) View.VISIBLE else View.GONE
        if (open != null) {
            b.commentAnswer.text = getString(R.string.comment_answers, open.author)
        }
        // The checkbox keeps its checked state while hidden, so it counts only when a question is
        // actually open.
        val answering = open != null && b.commentAnswer.isChecked
        b.layoutComment.hint = if (answering)
            getString(R.string.comment_hint_answer, open.author)
        else
            getString(R.string.comment_hint)
        b.commentSend.text = if (answering)
            getString(R.string.comment_send_reply, open.author)
        else
            getString(R.string.comment_send)
    }

    /** Expand the sheet, scroll to the comment section and focus the input. */
    private fun focusComments() {
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Open fully expanded, without the half-collapsed stop.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
        val b = _binding ?: return
        // Posted so layout has run first; before that commentsSection.top may still be 0.
        b.root.post {
            val bb = _binding ?: return@post
            // Scroll the comment section's top into view, then focus the input.
            val y = bb.commentsSection.top
            bb.root.smoothScrollTo(0, y)
            bb.commentInput.requestFocus()
        }
    }

    private fun sendComment(row: Todo) {
        val b = _binding ?: return
        val body = b.commentInput.text?.toString()?.trim().orEmpty()
        // Sending a blank body does nothing, and nothing is sent until a fetch has succeeded, even
        // if the button is enabled.
        if (body.isEmpty() || !commentsLoaded) return

        val open = CommentsUi.openQuestion(comments)
        val replyTo = if (open != null && b.commentAnswer.isChecked) open.id else null

        // Disabled while posting so a double tap cannot start a second request; re-enabled
        // whatever the outcome.
        b.commentSend.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val outcome = store.postComment(todo ?: row, body, replyTo, commentClientId)
            val bb = _binding ?: return@launch
            bb.commentSend.isEnabled = true
            when (outcome) {
                is CommentOutcome.Sent -> {
                    comments = CommentsUi.afterPost(comments, outcome.comment)
                    // Renewed only after a successful post, so a failed attempt retried by the
                    // user reuses the same client id.
                    commentClientId = UUID.randomUUID().toString()
                    bb.commentInput.setText("")
                    renderComments()
                    val said = if (outcome.relayed && open != null)
                        getString(R.string.comment_sent_to, open.author)
                    else
                        getString(R.string.comment_added)
                    Snackbar.make(bb.root, said, Snackbar.LENGTH_SHORT).show()
                }
                is CommentOutcome.Failed ->
                    Snackbar.make(bb.root, outcome.message, Snackbar.LENGTH_LONG).show()
                // client_id is renewed only on success, so a retry re-sends the same id.
            }
        }
    }

    override fun onDestroyView() {
        // Cleared so coroutines finishing after teardown see null and stop.
        _binding = null
        super.onDestroyView()
    }

    // ── MUTATIONS ─────────────────────────────────────────────────────────────

    private fun save(row: Todo) {
        val title = binding.editTitle.text?.toString()?.trim().orEmpty()
        val patch = fields.patchAgainst(row).toMutableMap()

        // An empty title never clears the title, and an unchanged one is left out of the patch.
        if (title.isNotEmpty() && title != (row.title ?: row.displayTitle)) {
            patch["title"] = JsonPrimitive(title)
        }
        // Nothing changed: close without a request.
        if (patch.isEmpty()) {
            dismiss()
            return
        }

        // With an empty title, the local copy keeps the row's existing title and display title.
        val optimistic = fields.apply(row).copy(
            title = title.ifEmpty { row.title },
            displayTitle = title.ifEmpty { row.displayTitle },
        )
        // Captured before dismissing, while this sheet is still attached to its parent.
        val host = parentFragment
        val body = JsonObject(patch)

        // Dismiss immediately and run the call on the host's scope: running it on the
        // now-destroyed fragment's scope would cancel it mid-flight.
        dismissAllowingStateLoss()
        // If the sheet had no parent fragment, the patch is never sent, though the sheet is
        // already gone.
        host?.lifecycleScope?.launch {
            when (val outcome = store.patch(row, optimistic, body)) {
                is TodoOutcome.Failed -> snack(host, outcome.message)
                is TodoOutcome.Queued -> snack(host, outcome.message)
                is TodoOutcome.Ok -> Unit
            }
        }
    }

    private fun drop(row: Todo) {
        val host = parentFragment
        val message = getString(R.string.edit_dropped, row.displayTitle)
        // The message is resolved before dismissing so getString runs while this fragment is still
        // attached.
        dismissAllowingStateLoss() // must outlive this fragment (see save())
        host?.lifecycleScope?.launch {
            when (val outcome = store.drop(row)) {
                is TodoOutcome.Ok -> snack(host, message) { store.restore(row) }
                is TodoOutcome.Queued -> snack(host, message) { store.restore(row) }
                is TodoOutcome.Failed -> snack(host, outcome.message)
            }
        }
    }

    /**
     * @param undo if present, offered as the snackbar's action and run on the host's scope.
     */
    private fun snack(host: Fragment, message: String, undo: (suspend () -> TodoOutcome)? = null) {
        // If the host's view is already gone, the message is silently skipped.
        val root = host.view ?: return
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).apply {
            // The undo runs on the host's scope because this sheet is dismissed by then.
            if (undo != null) setAction(R.string.todo_undo) {
                host.lifecycleScope.launch { (undo() as? TodoOutcome.Failed)?.let { snack(host, it.message) } }
            }
        }.show()
    }

    companion object {
        const val TAG = "todo-edit"
        private const val ARG_ID = "todo_id"
        private const val ARG_FOCUS = "focus_comments"

        /**
         * @param focusComments open with the thread expanded and the cursor in the comment
         * box once the comments have loaded.
         */
        fun show(host: Fragment, todoId: Int, focusComments: Boolean = false) {
            val fm = host.childFragmentManager
            // A sheet already showing under this host blocks a second one, for example on a double
            // tap.
            if (fm.findFragmentByTag(TAG) != null) return
            TodoEditSheet().apply {
                arguments = bundleOf(ARG_ID to todoId, ARG_FOCUS to focusComments)
            }.show(fm, TAG)
        }
    }
}
