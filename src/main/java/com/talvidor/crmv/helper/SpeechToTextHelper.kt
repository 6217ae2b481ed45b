/*
 * Wraps Android's SpeechRecognizer so it listens in a loop and hands the top recognized string to
 * a bound callback. The constructor picks a recognition service, creates the recognizer, registers
 * this object as its listener and builds one free-form intent that every startListening call
 * reuses. After each result it starts listening again at once. After an error it cancels and
 * schedules a restart one second later, so the loop runs until endRecognizer clears the pending
 * restart and cancels. Call bindRecognizerResult before results arrive, because a result that
 * comes with no handler bound is dropped.
 */
package com.talvidor.crmv.helper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale

class SpeechToTextHelper(context : Context) : RecognitionListener {

    private var recognizerResultHandler: ((String) -> Unit)?=null
    private var recognizer: SpeechRecognizer? = null
    private var intent : Intent? = null
    private var restartHandler: Handler? = null
    /**
     * Created once and read at run time, so removeCallbacks in endRecognizer can match the same
     * instance that onError posted.
     */
    private val restartRunnable = Runnable { recognizer?.startListening(intent) }
    init {

        val cn = getComponentName(context)
        recognizer = if(cn!=null){
            SpeechRecognizer.createSpeechRecognizer(context, cn)
        }else{
            SpeechRecognizer.createSpeechRecognizer(context)
        }
        recognizer?.setRecognitionListener(this)
        intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent?.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        // Sends only the language code of the default locale, without the region.
        intent?.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().language)
        intent?.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent?.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        intent?.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Asks for a single candidate, which onResults reads with firstOrNull.
        intent?.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

    fun startRecognizer(){
        recognizer?.startListening(intent)
    }

    fun endRecognizer(){
        // The pending restart is removed before cancel, so a restart posted by onError cannot
        // start listening again after the stop.
        restartHandler?.removeCallbacks(restartRunnable)
        recognizer?.cancel()
    }

    fun bindRecognizerResult(handler: (String) -> (Unit)){
        recognizerResultHandler = handler
    }

    // 取系统默认识别服务之前列出的最后一个识别服务，没有则返回null使用默认服务
    private fun getComponentName(context : Context): ComponentName? {
        // Reads the default recognizer from the "voice_recognition_service" secure setting; a
        // string that cannot be parsed gives null.
        val name =  ComponentName.unflattenFromString(Settings
                .Secure.getString(context.contentResolver, "voice_recognition_service"))
        var cn: ComponentName? = null
        val services = context.packageManager
                .queryIntentServices(Intent("android.speech.RecognitionService"), PackageManager.MATCH_ALL)
        // Each service from another package overwrites cn until the default's package appears. For
        // [A, B, Default, C] the result is B. If the default is listed first, or no services are
        // found, the result is null and the platform default is used; if no package matches, the
        // last service wins.
        for (info in services) {
            if (info.serviceInfo.packageName != name?.packageName) {
                cn = ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
            } else break
        }
        return cn
    }

    override fun onReadyForSpeech(params: Bundle?) {
    }

    override fun onRmsChanged(rmsdB: Float) {
    }

    override fun onBufferReceived(buffer: ByteArray?) {
    }

    override fun onPartialResults(partialResults: Bundle?) {
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
    }

    override fun onBeginningOfSpeech() {
    }

    override fun onEndOfSpeech() {
    }

    override fun onError(error: Int) {
        recognizer?.cancel()
        // Each error replaces restartHandler with a new Handler, so endRecognizer only reaches the
        // most recently scheduled restart.
        restartHandler = Handler().also { it.postDelayed(restartRunnable, 1000) }
    }


    override fun onResults(results: Bundle?) {
        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        matches?.firstOrNull()?.let {
            recognizerResultHandler?.invoke(it)
        }
        // Listening restarts even when there were no matches, which keeps the loop going.
        recognizer?.startListening(intent)
    }
}
