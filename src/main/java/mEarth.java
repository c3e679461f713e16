/*
 * MIDlet entry point holding the screens and shared session data. On first start it reads the
 * stored account ID, or generates and stores one, and shows it on a form with Login and Exit.
 * Login starts a thread that asks the map canvas to log in with the screen size and this ID.
 * Height reads cookie to tie its height requests to the session.
 */
import java.security.SecureRandom;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class mEarth extends MIDlet implements CommandListener{
	Display display = null;

	Form load = new Form("mEarth");
	
	Command cmdLogin = new Command("Login", Command.SCREEN, 1);	
	Command cmdExit  = new Command("Exit", Command.EXIT, 1);	

    M3GCanvas canvas = null;  
	MapCanvas mapcanvas = new MapCanvas(this);
	GlobalCanvas gl = new GlobalCanvas(this);
	chat mearthChat = new chat(this);
	find mearthFind = new find(this);
	
	/**
	 * Account ID, generated or read from the record store, shown to the user and sent at login.
	 */
	String imei;
	String cookie;
	
	RecordStore rs;
	
    public mEarth(){
		display = Display.getDisplay(this);
    }

	/**
	 * Returns the record count, or 0 if opening fails, which generateID treats as no stored ID.
	 */
	public int openRecStore(){ 
		int id = 0;
		try {
			rs = RecordStore.openRecordStore("accountID", true);
			id = rs.getNumRecords();
		}catch (Exception e) {}
		return id;
	}
	
	public void closeRecStore(){
			try{
				rs.closeRecordStore();
			}catch(Exception e){}
	}
	
	public void writeID(String id){
			try{
				byte[] ID = id.getBytes();
				rs.addRecord(ID, 0, ID.length);
			}catch(Exception e){}
	}

	public void readID(){
		try{
			// Record IDs in a new record store start at 1, so record 1 is the first ID written by
			// writeID.
			byte[] data = new byte[rs.getRecordSize(1)];
			int len = rs.getRecord(1, data, 0);
			imei = new String(data, 0, len);
		}catch(Exception e){}
	}	
	
	void generateID(){
		if (openRecStore() == 0){
			// A random non-negative long in decimal, grouped by fours with dashes:
			// 1234567890123456789 becomes 1234-5678-9012-3456-789.
			String id = Long.toString(Math.abs(new SecureRandom().nextLong()));
			imei = id.substring(0, 4)+ "-" +id.substring(4, 8)+ "-" +id.substring(8, 12)+ "-" +
			id.substring(12, 16)+ "-" +id.substring(16);
			writeID(imei);
		}
		else
		readID();
		closeRecStore(); 
	}
	
	protected void startApp() throws MIDletStateChangeException{       
		// resumed after pauseApp: the screen that was shown stays
		if (display.getCurrent() != null) return;
       	openRecStore();
		generateID();

		load.addCommand(cmdLogin);
		load.addCommand(cmdExit);
		load.setCommandListener(this);
		
		load.append("Your account ID is: \n\n"+imei+"\n\nFor registration:\nhttp://app-server.example");
        display.setCurrent(load);
    }

    public void commandAction(Command c, Displayable d){       
		// If user chooses "Login"
        if (c == cmdLogin){      
			// Removing the commands while loading keeps Login from starting a second attempt.
			load.removeCommand(cmdLogin);
			load.removeCommand(cmdExit);			
			load.delete(0);
			load.append("  Load...");
			
			// Network access runs on its own thread so commandAction does not block the UI event
			// thread.
			Thread t = new Thread()	{  
              public void run()
              {	  
			    // Sends the canvas size, zoom level 12, fixed lat and lon values and the account
			    // ID.
			    String url = "http://app-server.example/servlet/mEarth?type=r&width="+Integer.toString(mapcanvas.clipw)+
				"&height="+Integer.toString(mapcanvas.cliph)+"&zl=12&lat=2817&lon=4149&imei="+imei;
			   				
				try
				    {		
						mapcanvas.getLogin(url);
                    }
				catch (Exception e){
					// the account screen again, so that the user can log in again or exit
					load.delete(0);
					load.append("  Login failed.");
					load.addCommand(cmdLogin);
					load.addCommand(cmdExit);
				}
			  }
			};
			t.start();
        }
        if (c == cmdExit) exitMIDlet();
    }
	
    protected void pauseApp(){ 	
    }

    protected void destroyApp(boolean unconditional){
       notifyDestroyed();
    }
    
    public void exitMIDlet(){
       destroyApp(true);
       notifyDestroyed();
    }
}
