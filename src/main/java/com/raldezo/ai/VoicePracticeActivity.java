/*
 * Runs two offline speaking exercises on one screen. The record button drives a raw PCM capture:
 * startRecording opens a 16 kHz mono AudioRecord, and a background thread reduces each read to one
 * RMS level. Those levels are turned into a silence percentage and a loudness-spread rating, then
 * posted back to the main thread. The second button runs the platform on-device speech recognizer,
 * and analyzeWords reports the word count, words per minute and filler matches for the top
 * transcript. Both exercises share one RECORD_AUDIO request code, and pendingSpeech decides which
 * one resumes after permission is granted.
 */
package com.raldezo.ai;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VoicePracticeActivity extends AppCompatActivity {
    /**
     * One request code for both exercises, so onRequestPermissionsResult cannot tell them apart
     * without pendingSpeech.
     */
    private static final int REQ_AUDIO = 40;
    /**
     * The UI thread clears recording in stopRecording and onDestroy while the capture thread polls
     * it, hence volatile.
     */
    private Button button; private TextView result; private volatile boolean recording=false; private AudioRecord audioRecord;
    /**
     * While a capture runs, the record button stops it; otherwise it goes through the permission
     * check, which starts recording once access is granted.
     */
    @Override protected void onCreate(Bundle s){super.onCreate(s); setContentView(R.layout.activity_voice_practice); button=findViewById(R.id.btnRecord); result=findViewById(R.id.voiceResult); button.setOnClickListener(v->{ if(recording)stopRecording(); else ensurePermission(); });
        findViewById(R.id.btnSpeechWords).setOnClickListener(v->startOnDeviceSpeech());
    }
    private SpeechRecognizer speechRecognizer; private long speechStart;
    /**
     * Set only when the speech path asks for permission; ensurePermission clears it so a later
     * grant starts the recording exercise instead.
     */
    private boolean pendingSpeech=false;
    private void startOnDeviceSpeech(){
        // Below API 31, or when no on-device recognizer exists, a message is shown and no
        // permission is requested.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)){result.setText("هذا الهاتف لا يوفّر التعرف على الكلام محليًا. استخدمي تمرين الصوت الخفيف الموجود بالأعلى؛ لا يحتاج إنترنت."); return;}
        if(ActivityCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){ pendingSpeech=true; ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},REQ_AUDIO); result.setText("امنحي إذن الميكروفون وسيبدأ تحليل الكلمات المحلي."); return;}
        // Destroying the previous recognizer keeps repeated taps from leaving an earlier session
        // attached.
        if(speechRecognizer!=null){speechRecognizer.destroy(); speechRecognizer=null;}
        speechRecognizer=SpeechRecognizer.createOnDeviceSpeechRecognizer(this); speechStart=System.currentTimeMillis();
        speechRecognizer.setRecognitionListener(new RecognitionListener(){
            @Override public void onReadyForSpeech(Bundle p){result.setText("تكلمي الآن... التحويل إلى نص يتم عبر نموذج على الجهاز.");}
            @Override public void onBeginningOfSpeech(){} @Override public void onRmsChanged(float v){} @Override public void onBufferReceived(byte[] b){} @Override public void onEndOfSpeech(){} @Override public void onEvent(int e,Bundle b){}
            @Override public void onError(int e){result.setText("لم يكتمل التعرف المحلي على الكلام. جرّبي مرة أخرى في مكان هادئ.");}
            @Override public void onPartialResults(Bundle b){}
            // Only the first hypothesis is analysed. Elapsed time is floored at 1000 ms so a
            // near-instant result cannot inflate the rate; 5 words returned after 400 ms count as
            // 1000 ms, giving 300 wpm.
            @Override public void onResults(Bundle b){ ArrayList<String>xs=b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); if(xs==null||xs.isEmpty()){result.setText("لم يتم التعرف على كلمات واضحة."); return;} analyzeWords(xs.get(0), Math.max(1000,System.currentTimeMillis()-speechStart)); }
        });
        Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"ar-SA"); i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,false); speechRecognizer.startListening(i);
    }
    private void analyzeWords(String text,long ms){
        // Whitespace runs collapse to single spaces before splitting. For example, 30 words over
        // 20000 ms give 30 / 0.333, which is 90 wpm; ms is never zero because of the floor.
        String clean=text.trim().replaceAll("\\s+"," "); int words=clean.isEmpty()?0:clean.split(" ").length; int wpm=(int)Math.round(words/(ms/60000.0));
        String[] fillers={"يعني","آه","ااه","امم","أمم","تمام","بصراحة"}; int filler=0; String low=clean.toLowerCase(Locale.ROOT);
        // Counts non-overlapping substring hits of each filler, so hits inside longer words also
        // count, and one spot can match more than one list entry.
        for(String f:fillers){int idx=0; while((idx=low.indexOf(f.toLowerCase(Locale.ROOT),idx))>=0){filler++;idx+=f.length();}}
        // Under 90 wpm is slow, 90 to 160 inclusive is suitable, and above 160 is fast.
        String pace = wpm<90?"هادئ/بطيء":(wpm<=160?"مناسب غالبًا":"سريع");
        result.setText("تحليل الكلمات المحلي\n\n• الكلمات: "+words+"\n• السرعة التقريبية: "+wpm+" كلمة/دقيقة — "+pace+"\n• كلمات حشو مرصودة: "+filler+"\n\nالنص المرصود:\n"+clean+"\n\nهذه مؤشرات تدريب وليست حكمًا على الشخصية أو الثقة.");
    }
    private void ensurePermission(){pendingSpeech=false; if(ActivityCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},REQ_AUDIO); else startRecording();}
    /**
     * A grant resumes whichever exercise asked for it. A denial, or an empty result from a
     * cancelled dialog, resets pendingSpeech and shows a refusal message.
     */
    @Override public void onRequestPermissionsResult(int requestCode,@NonNull String[]permissions,@NonNull int[]grantResults){super.onRequestPermissionsResult(requestCode,permissions,grantResults); if(requestCode==REQ_AUDIO&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)if(pendingSpeech){pendingSpeech=false;startOnDeviceSpeech();}else startRecording(); else{pendingSpeech=false;result.setText("لن نستخدم الميكروفون بدون إذنك.");}}
    /**
     * A non-positive minimum covers the error codes getMinBufferSize returns. Permission is
     * rechecked just before AudioRecord is built, a failed init releases the recorder and nulls
     * the field, and recording is set before the capture thread starts so its loop runs.
     */
    private void startRecording(){int sr=16000; int min=AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT); if(min<=0){result.setText("الميكروفون غير متاح على هذا الجهاز.");return;} if(ActivityCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)return; audioRecord=new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,sr,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,min*2); if(audioRecord.getState()!=AudioRecord.STATE_INITIALIZED){result.setText("تعذر تشغيل الميكروفون."); audioRecord.release();audioRecord=null;return;} recording=true;button.setText("إيقاف وتحليل");result.setText("جارِ الاستماع محليًا... لا يتم حفظ الصوت."); audioRecord.startRecording(); new Thread(()->capture(min)).start();}
    // Collects one RMS level per read until stopped or 30 seconds have passed.
    private void capture(int min){short[] buf=new short[Math.max(1024,min/2)]; List<Double> rms=new ArrayList<>(); long start=System.currentTimeMillis(); while(recording&&System.currentTimeMillis()-start<30000){int n=audioRecord.read(buf,0,buf.length);if(n>0){double s=0;for(int i=0;i<n;i++)s+=buf[i]*buf[i];rms.add(Math.sqrt(s/n));}} recording=false;try{audioRecord.stop();}catch(Exception ignored){} audioRecord.release(); audioRecord=null; long ms=System.currentTimeMillis()-start; analyze(rms,ms);} 
    /**
     * Only clears the flag and disables the button. The capture thread leaves its loop after the
     * current read, releases the recorder and runs the analysis, and post re-enables the button.
     */
    private void stopRecording(){recording=false;button.setEnabled(false);}
    // Blocks below the threshold count as silence; cv is the relative spread of loudness.
    private void analyze(List<Double> rms,long ms){ if(rms.isEmpty()){post("لم يصل صوت كافٍ للتحليل."); return;} double avg=0;for(double x:rms)avg+=x; avg/=rms.size(); double low=Math.max(250,avg*0.30); int quiet=0;double var=0; for(double x:rms){if(x<low)quiet++; var+=(x-avg)*(x-avg);} var=Math.sqrt(var/rms.size()); double quietPct=quiet*100.0/rms.size(); double cv=avg==0?0:var/avg; String pauses=quietPct<12?"قليل جدًا — جرّبي ترك فواصل طبيعية":(quietPct<38?"متوازن":(quietPct<60?"الوقفات كثيرة نسبيًا":"يوجد صمت طويل جدًا")); String stab=cv<0.45?"ثابت نسبيًا":(cv<0.85?"متنوع طبيعيًا":"متغير جدًا"); post("نتيجة التمرين\n\n• المدة: "+String.format("%.1f ثانية",ms/1000f)+"\n• نسبة الصمت التقريبية: "+String.format("%.0f%%",quietPct)+" — "+pauses+"\n• استقرار مستوى الصوت: "+stab+"\n\nهذا التحليل يعمل على كل الأجهزة تقريبًا. ولتحليل الكلمات والحشو استخدمي زر التحليل المحلي إذا كان هاتفك يدعمه.");}
    /**
     * Analysis runs on the capture thread, so UI changes go through a main-looper Handler. The
     * handler also restores the button label and enabled state.
     */
    private void post(String s){new Handler(Looper.getMainLooper()).post(()->{result.setText(s);button.setText("ابدأ تمرين جديد");button.setEnabled(true);});}
    /**
     * Clearing recording lets a running capture finish and release the recorder, and destroying
     * the recognizer frees its session.
     */
    @Override protected void onDestroy(){recording=false; if(speechRecognizer!=null)speechRecognizer.destroy(); super.onDestroy();}
}
