/*
 * Overlay editor where text is typed or dictated while a button is held, then handed to a bound
 * callback. beginEditing shows the overlay, fills the field and raises the keyboard. An IME action
 * runs endEditing, which passes the field's text to endEditingHandle and hides the view, while a
 * tap on the top space hides it without calling the handler. Pressing speakView starts
 * recognition, and releasing it schedules endSpeakRunnable after 3000 ms. isDidSpeak lets the
 * first result after release end recognition sooner.
 */
package com.talvidor.crmv.views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.speech.SpeechRecognizer
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.SpeechToTextHelper

class SpeechBlendInputTextView : ConstraintLayout {

    private var speakView: RelativeLayout? = null
    private var inputEditText: EditText? = null
    private var speechWaitAnimation: AnimationDrawable? = null
    private var speechToTextHelper: SpeechToTextHelper? = null
    private var contentText = ""
    /**
     * False while the button is held and true after release; the result callback reads it to stop
     * listening once the finger is up.
     */
    private var isDidSpeak = false
    private var endEditingHandle: ((contentText: String) -> Unit)? = null
    /**
     * Uses the constructing thread's Looper and carries the delayed stop posted by endSpeak.
     */
    private val speakHandler = Handler()
    private val endSpeakRunnable = Runnable {
        speechToTextHelper?.endRecognizer()
        speechWaitAnimation?.stop()
    }

    constructor(context: Context) : super(context) {
        initLayout(context)
        initSpeechToTextHelper(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
        initSpeechToTextHelper(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initLayout(context)
        initSpeechToTextHelper(context)
    }

    private fun initLayout(context: Context) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.speech_blend_input_text_view, this)
        rootView.findViewById<View>(R.id.top_space_view)?.setOnClickListener {
            val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.hideSoftInputFromWindow(this.windowToken, 0)
            // Hides without calling endEditingHandle, so the typed text is not delivered.
            this.visibility = View.GONE
        }
        inputEditText = rootView.findViewById<View>(R.id.input_edit_text) as? EditText
        val speechWaitView = rootView.findViewById<View>(R.id.speech_wait_view) as? ImageView
        speakView = rootView.findViewById<View>(R.id.speak_view) as? RelativeLayout

        // 点击键盘时完成事件
        inputEditText?.setOnEditorActionListener { _, _, _ ->
            endEditing()
            // Returning true for every action id means any IME action, not only done, ends
            // editing.
            return@setOnEditorActionListener true
        }

        // 加载动画
        speechWaitAnimation = speechWaitView?.background as? AnimationDrawable
        // An empty listener makes the animation view clickable, so taps on it are consumed there
        // instead of reaching views beneath.
        speechWaitView?.setOnClickListener {  }

        speakView?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                startSpeak()
            }
            else if (event.action == MotionEvent.ACTION_UP) {
                endSpeak()
            }
            // Consumes the whole gesture so speakView keeps receiving events through ACTION_UP.
            return@setOnTouchListener true
        }
    }

    private fun initSpeechToTextHelper(context: Context) {
        // When recognition is unavailable the helper stays null; startSpeak then shows a hint and
        // endSpeak does nothing.
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            speechToTextHelper = SpeechToTextHelper(context)
            speechToTextHelper?.bindRecognizerResult {
                // Appends to the field's current text instead of replacing it: a field holding
                // "Buy " and a result "milk" give "Buy milk", with the cursor at 8.
                contentText = inputEditText?.text.toString()
                contentText += it
                inputEditText?.setText(contentText)
                inputEditText?.setSelection(contentText.length)
                if (isDidSpeak) {
                    speechToTextHelper?.endRecognizer()
                    speechWaitAnimation?.stop()
                }
            }
        }

        // 获取麦克风使用权限
        if(context is Activity) {
            // Permission is checked only when the view's context is an Activity, with request code
            // 0.
            PermissionHelper.checkMicrophonePermission(context as Activity, 0)
        }
    }

    fun beginEditing(text: String = "") {
        visibility = View.VISIBLE
        contentText = text
        inputEditText?.setText(text)
        inputEditText?.requestFocus()
        inputEditText?.setSelection(text.length)
        val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputManager?.showSoftInput(inputEditText, 0)
    }

    fun bindEndEditing(handle: (contentText: String) -> Unit) {
        endEditingHandle = handle
    }

    /**
     * 编辑结束
     */
    private fun endEditing() {
        val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputManager?.hideSoftInputFromWindow(this.windowToken, 0)
        contentText = inputEditText?.text.toString()
        endEditingHandle?.invoke(contentText)
        visibility = View.GONE
    }

    /**
     * 开始按键说话
     */
    private fun startSpeak() {
        if (speechToTextHelper != null) {
            // Drops a stop still pending from the previous release so it cannot cut this new
            // recording short.
            speakHandler.removeCallbacks(endSpeakRunnable)
            speakView?.setBackgroundColor(
                resources.getColor(R.color.speech_input_view_speak_press_down_color)
            )
            speechToTextHelper?.startRecognizer()
            speechWaitAnimation?.start()
            isDidSpeak = false
        }
        else {
            Global.showMessage(LanguagesHelper.hintSpeechToTextNotAvailable)
        }
    }

    /**
     * 结束按键说话
     */
    private fun endSpeak() {
        if (speechToTextHelper != null) {
            speakView?.setBackgroundColor(
                resources.getColor(R.color.speech_input_view_speak_normal_color)
            )
            isDidSpeak = true
            // Recognition keeps running for up to 3 seconds after release so trailing speech can
            // still arrive; a result in that window stops it early through isDidSpeak.
            speakHandler.postDelayed(endSpeakRunnable, 3000)
        }
    }
}
