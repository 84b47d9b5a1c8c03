/*
 * Records voice messages from the microphone into files under the app's files directory, uploads
 * them over HTTP, and plays a list of received messages from their URLs. One beep player paces the
 * steps, and its completion listener reads the recording and playing flags and the recordStates
 * and playStates counters to choose what comes next. The beep after a recording stops starts the
 * first unplayed message. The beep before a message resumes that message, and the beep after one
 * moves to the next message or resets. playMsg and stopRecording set those counters before
 * starting the beep, so the listener always sees the state of the step that just ended.
 */
package com.obrelio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class VoiceMessageHandler {
	
	Context context;
	private MediaRecorder recorder = null;
	public ArrayList<MsgData> DataMessages;
	private String AbsoluteToSendFileName;
	public MediaPlayer mediaPlayer;
	public String ToUploadUrl;
	private String prefix;
	private int eco;
	
	private MediaPlayer ecoPlayer;
	
	private int playStates;
	public boolean replaying;
	public int replayingState;
	public boolean playing;
	public int actualplaying;
	
	private int recordStates;
	public boolean recording;
	
	public boolean pendingUploads;
	
	public boolean osFrom = false;
	
	private Handler delay;
	
	/**
	 * ToUploadUrl ends up empty here, so stopRecording takes its pending-upload branch until the
	 * field is assigned.
	 */
	VoiceMessageHandler(Context context, String url,String prefix) {
		this.context = context;
		ToUploadUrl = url;
		this.prefix = prefix;
		ToUploadUrl = "";
		AbsoluteToSendFileName = "";
		
		DataMessages = new ArrayList<MsgData>();
		
		playStates = 0;
		actualplaying = 0;
		replayingState = 0;
		
		recording = false;
		
		pendingUploads = false;
		
		delay = new Handler();
		
		osFrom = false;
		
		
		// The beep is looked up by its raw resource name, so if no "beep" resource exists the
		// identifier is 0.
		eco = this.context.getResources().getIdentifier("beep","raw", this.context.getPackageName());
		ecoPlayer = MediaPlayer.create(this.context,eco);
		// The beep finishing drives the next step of recording or playback
		ecoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer arg0) {
				if(recording){
					// Only stopRecording sets recordStates to 2, so this case is the beep that
					// closes a recording. The opening beep from startRecording has state 1 and
					// falls to default.
					switch (recordStates) {
					case 2:
						recording = false;
						recordStates = 0;
						if(DataMessages.size() > 0){
							
							// Only the first unplayed message is started. The break ends the scan,
							// and later messages follow through the playStates 2 case below.
							for(int i = 0; i< DataMessages.size() ; i++){
								
								if(!DataMessages.get(i).played){
									
									playing = true;
									actualplaying = i;
									
									try {
										
										playMsg(actualplaying);
										
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									break;
								}
								
							}
						}
						
						break;
					default:
						break;
					}
				}
				
				if(playing){
					switch (replayingState) {
					case 1:
						
							MainActivity.serviceReference.sendToMain("#ShowLastMsg,pause,#");
						
						break;

					default:
						break;
					}
					// State 1 means the message is prepared and paused while its opening beep
					// plays, so the end of the beep starts it. State 2 means the message finished
					// and its closing beep has ended.
					switch (playStates) {
					case 1:
						
						mediaPlayer.start();
						
						break;
					case 2:
						// With three messages and actualplaying 1, index 2 plays next. During a
						// replay only the one message is played, and then the state resets.
						if(actualplaying < DataMessages.size()-1){
							
							if(!replaying){
								actualplaying++;
								
								try {
									
									playMsg(actualplaying);
									
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}else{
								
								replaying = false;
								playing = false;
								playStates = 0;
								replayingState = 0;
								
								//set Interface to default
								if(MainActivity.serviceReference != null){
									MainActivity.serviceReference.sendToMain("#ShowLastMsg,play,#");
								}
								
							}
							
						}else if(actualplaying == DataMessages.size()-1){
							
							// Only the last five messages are kept. With eight messages, the front
							// is removed three times, and actualplaying goes back to 0 because the
							// indexes have shifted.
							if(DataMessages.size() > 5){
								while(DataMessages.size() > 5){
									DataMessages.remove(0);
								}
								actualplaying = 0;
							}
							
							replaying = false;
							playing = false;
							playStates = 0;
							replayingState = 0;
							
							//set Interface to default
							if(MainActivity.serviceReference != null){
								MainActivity.serviceReference.sendToMain("#ShowLastMsg,play,#");
							}
							
						}
						
						
						break;

					default:
						break;
					}
				}
				
			}
		});
		
	}
	
	public void setPrefix(String prefix){
		this.prefix = prefix;
	}
	
	public void doUpload(){
		(new Thread(upload)).start();
	}
	
	public void startRecording(){
			recording = true;
			recordStates = 1;
			
			// Prepare failures are only logged, and start still runs.
			try {
				ecoPlayer.prepare();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ecoPlayer.start();
			
			// The recorder is set up while the beep plays, and the recorder itself starts on a
			// worker thread.
			grabar();
	}
	
	/**
	 * Clearing the list and the flags means a later beep completion starts nothing.
	 */
	public void stopPlayAll(){
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
		}
		playing = false;
		replaying = false;
		
		replayingState = 0;
		playStates = 0;
		
		DataMessages.clear();
	}
	
	public void stopRecording(){
		// The recorder stops 500 ms after the call, so the last half second of speech is kept.
		// Setting recordStates to 2 before the beep makes that beep start the queued messages.
		delay.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				stopGrabar();
				
				recordStates = 2;
				 
				try {
					ecoPlayer.prepare();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				ecoPlayer.start();
				
				// With no upload URL, the recording is only marked pending and "#U,#" is sent over
				// the client socket.
				if(!ToUploadUrl.equals("")){
					
					MainActivity.serviceReference.sendToMain("#StartUpload,#");	
					
					(new Thread(upload)).start();
				}else{
					pendingUploads = true;
					MainActivity.serviceReference.clientSocket.sendPack("#U,#", true);
				}
			}
		}, 500);
		
	}
	
	
	void grabar(){
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// Both branches use an MPEG_4 container. osFrom only switches the encoder between AAC and
		// AMR_NB, and MakeFileName picks the matching extension.
		if(osFrom){
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}else{
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		// getFilename also stores this path in AbsoluteToSendFileName, which the upload runnable
		// reads later.
		recorder.setOutputFile(getFilename());
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {   
					recorder.prepare();
					recorder.start();   
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
		t.start();
	}
	
	private String getFilename(){
		
		File file=new File(context.getFilesDir(),"AudioRecorder");
		if(!file.exists()){
			 file.mkdirs();
		}
		
		String nombre = MakeFileName();
		AbsoluteToSendFileName = (file.getAbsolutePath() + "/" + nombre);
		
		return (AbsoluteToSendFileName);
	}
	
	
	/**
	 * The name is the prefix, then an optional "-0-" or "-1-" tag, then the timestamp digits and
	 * the extension. A set toClientMsg gives an untagged name and is reset to false, so it applies
	 * to one recording only.
	 */
	String MakeFileName(){
		Calendar cal = Calendar.getInstance();
		String seg = String.format("%02d", cal.get(Calendar.SECOND));
		String min = String.format("%02d", cal.get(Calendar.MINUTE));
		String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
		String dia = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
		String mes = String.format("%02d", cal.get(Calendar.MONTH));
		String year = String.valueOf(cal.get(Calendar.YEAR));
		
		String extension = "";
		if(osFrom){
			extension = ".m4a";
		}else{
			extension = ".amr";
		}
		
		String re = "";
		
		if(MainActivity.serviceReference.toClientMsg){
			// Fields are zero-padded to two digits and the hour runs 0-23, so each second of a
			// year gives its own name. MONTH counts from 0.
			re = prefix + "-" + year + mes + dia + hour + min + seg + extension;
			MainActivity.serviceReference.toClientMsg = false;
		}else{
			if(MainActivity.serviceReference.toUnionMsg){
				re = prefix + "-0-" + year + mes + dia + hour + min + seg + extension;
			}else{
				re = prefix + "-1-" + year + mes + dia + hour + min + seg + extension;
			}
		}
		
		
		
		return re;
	}
	
	private void stopGrabar(){
		// The field is set to null after release, so a second call, or a call with no recording
		// running, does nothing.
		if(recorder != null){
	    	recorder.stop();
	    	recorder.reset();
	    	recorder.release();
	    	recorder = null;  
	    }
	}

	private Runnable upload = new Runnable() {
		
		@Override
		public void run() {
			HttpFileUploader uploadFile;
			// Both fields are read when the runnable runs, so it sends the most recent recording
			// to the current URL. If the file cannot be opened, a null stream is passed to
			// doStart.
			uploadFile = new HttpFileUploader(ToUploadUrl, AbsoluteToSendFileName);
			
			FileInputStream FileStream = null;
			try {
			    FileStream = new FileInputStream(AbsoluteToSendFileName); 
			} catch (FileNotFoundException e) {
				    e.printStackTrace();
			}
			
			uploadFile.doStart(FileStream);
		}
	};
	
	/**
	 * The previous player is released and a new one is prepared from the message URL. An invalid
	 * pos or a bad data source throws before preparation starts.
	 */
	public void playMsg(int pos) throws Exception{
		actualplaying = pos;
		playing = true;
		
		killMediaPlayer();
        
        mediaPlayer = new MediaPlayer();

        String url = DataMessages.get(pos).url;

        mediaPlayer.setDataSource(url);

        mediaPlayer.setOnPreparedListener(
                    new MediaPlayer.OnPreparedListener() {
                        @Override
						public void onPrepared(MediaPlayer mp) {
                        	// The player is started and paused at once, and playStates is set to
                        	// 1, so the beep that follows resumes it through the shared listener.
                        	mediaPlayer.start();
                        	playStates = 1;
                            mediaPlayer.pause();
                            try {
								ecoPlayer.prepare();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
                            ecoPlayer.start();
                        }
                    }
         );

        mediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
						public void onCompletion(MediaPlayer mp) {
                        	playStates = 2;
                        	try {
								ecoPlayer.prepare();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
                        	// The message is marked by actualplaying rather than pos, so it
                        	// matches whichever message the listener last advanced to.
                        	DataMessages.get(actualplaying).played = true;
                        	ecoPlayer.start();
                        }
                    }
        );
        
        mediaPlayer.prepareAsync();
		
	}
	
	/**
	 * The field keeps pointing at the released player, so callers must replace it before using it
	 * again, as playMsg does.
	 */
	private void killMediaPlayer() {
        if(mediaPlayer!=null) {
            try {
                mediaPlayer.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

}
