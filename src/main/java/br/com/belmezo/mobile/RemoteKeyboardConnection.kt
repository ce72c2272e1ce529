/*
 * Keeps a local Editable that starts with an invisible anchor character and turns changes to it
 * into key names passed to sendKey. Commit and composing edits compare the text before and after
 * the edit. Delete calls and key events send Backspace or Delete directly, or hand the event to
 * hardwareKey. After each change the cursor is moved to the end, old text may be trimmed, and the
 * IME is told the new selection. When canSend returns false, edits are refused.
 */
package br.com.belmezo.mobile

import android.content.Context
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager

/**
 * Bridges Android's IME/keyboard model to discrete remote key events.
 *
 * Every text transition in the local buffer is sent as backspaces for the
 * removed characters followed by the inserted characters.
 */
internal class RemoteKeyboardConnection(
    private val target: View,
    private val canSend: () -> Boolean,
    private val sendKey: (String) -> Unit,
    private val hardwareKey: (KeyEvent) -> Boolean
) : BaseInputConnection(target, true) {
    /**
     * The buffer starts as just ANCHOR with the cursor after it; content() strips it so it is
     * never sent.
     */
    private val buffer = SpannableStringBuilder(ANCHOR).apply { Selection.setSelection(this, length) }
    /**
     * Depth of open batch edits; while it is above zero, updateSelection does not notify the IME.
     */
    private var batchDepth = 0

    override fun getEditable(): Editable = buffer

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean = edit {
        super.commitText(text, newCursorPosition)
    }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean = edit {
        super.setComposingText(text, newCursorPosition)
    }

    private fun edit(change: () -> Boolean): Boolean {
        // A refused edit also clears the buffer, so later diffs do not start from stale text.
        if (!canSend()) {
            reset()
            return false
        }
        val old = content()
        val result = change()
        // The anchor is put back if the edit removed it, so content() and the offsets in delete
        // and trimHistory stay aligned.
        if (!buffer.startsWith(ANCHOR)) buffer.insert(0, ANCHOR)
        val new = content()

        // The common prefix is kept; everything after it is retyped. For example, going from
        // "helo" to "hello" gives common 3, so one Backspace is sent and then "l" and "o".
        var common = 0
        while (common < old.length && common < new.length && old[common] == new[common]) common++
        repeat(old.length - common) { sendKey("Backspace") }
        new.substring(common).forEach { ch ->
            sendKey(when (ch) {
                '\n', '\r' -> "Enter"
                '\t' -> "Tab"
                else -> ch.toString()
            })
        }
        Selection.setSelection(buffer, buffer.length)
        trimHistory()
        updateSelection()
        return result
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean = delete(beforeLength, afterLength, false)

    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean = delete(beforeLength, afterLength, true)

    private fun delete(before: Int, after: Int, codePoints: Boolean): Boolean {
        if (!canSend() || before < 0 || after < 0) return false
        val text = content()
        val beforeChars = before.coerceAtMost(if (codePoints) text.codePointCount(0, text.length) else text.length)
        // In code-point mode the count becomes a UTF-16 offset, so surrogate pairs go whole. For
        // example, text "ab" with before 5 gives beforeChars 2 and start 0, leaving only the
        // anchor.
        val start = if (codePoints) text.offsetByCodePoints(text.length, -beforeChars) else text.length - beforeChars
        buffer.delete(start + ANCHOR.length, buffer.length)
        Selection.setSelection(buffer, buffer.length)
        // The remote counts are the caller's values capped at 128, not the clamped local count.
        repeat(before.coerceAtMost(128)) { sendKey("Backspace") }
        repeat(after.coerceAtMost(128)) { sendKey("Delete") }
        updateSelection()
        return true
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        if (!canSend()) return false
        // Key-up is consumed silently, so each press acts only once, on key-down.
        if (event.action == KeyEvent.ACTION_UP) return true
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (event.keyCode) {
            KeyEvent.KEYCODE_DEL -> deleteSurroundingText(1, 0)
            KeyEvent.KEYCODE_FORWARD_DEL -> deleteSurroundingText(0, 1)
            else -> {
                reset()
                hardwareKey(event)
            }
        }
    }

    override fun performEditorAction(actionCode: Int): Boolean {
        if (!canSend()) return false
        // Composing text is committed first, so its keys go out before Enter.
        finishComposingText()
        sendKey("Enter")
        reset()
        return true
    }

    override fun finishComposingText(): Boolean = super.finishComposingText().also { updateSelection() }

    override fun beginBatchEdit(): Boolean { batchDepth++; return true }

    override fun endBatchEdit(): Boolean {
        // This guard stops an unmatched endBatchEdit from making the depth negative.
        if (batchDepth > 0) batchDepth--
        updateSelection()
        return true
    }

    // The local selection is always pinned to the end of the buffer; deletions
    // go through the delete-surrounding calls instead.
    override fun setSelection(start: Int, end: Int): Boolean {
        Selection.setSelection(buffer, buffer.length)
        updateSelection()
        return true
    }

    fun reset() { buffer.clear(); buffer.append(ANCHOR); Selection.setSelection(buffer, buffer.length); updateSelection() }

    private fun trimHistory() {
        val composing = getComposingSpanStart(buffer)
        // For example, with 300 chars after the anchor and no composing span, trim is 44, keeping
        // the last 256. If composing starts at index 21, trim is 20, so composing text is never
        // cut.
        val maxOld = (buffer.length - MAX_CONTEXT_CHARS - ANCHOR.length).coerceAtLeast(0)
        val safeOld = if (composing >= ANCHOR.length) composing - ANCHOR.length else buffer.length - ANCHOR.length
        val trim = minOf(maxOld, safeOld.coerceAtLeast(0))
        if (trim > 0) {
            buffer.delete(ANCHOR.length, ANCHOR.length + trim)
            Selection.setSelection(buffer, buffer.length)
        }
    }

    private fun content(): String = buffer.toString().removePrefix(ANCHOR)

    private fun updateSelection() {
        if (batchDepth > 0 || !target.isAttachedToWindow) return
        val imm = target.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.updateSelection(target, buffer.length, buffer.length, getComposingSpanStart(buffer), getComposingSpanEnd(buffer))
    }

    companion object {
        /**
         * A zero-width space.
         */
        private const val ANCHOR = "\u200b"
        private const val MAX_CONTEXT_CHARS = 256
    }
}
