package draretec.pgsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's own jobs, run through the activity against a server peer on 127.0.0.1. */
public class PGSMonitorActivityTest extends AppTestBase {

	static final String MAIN = "{'Command':'DIALOG','Name':'Main','SessionId':'S1','TargetLayoutWidth':320,'TargetLayoutHeight':480,"
			+ "'Object':{'Layout':'LINEAR','Name':'Root','Vertical':true,'Objects':["
			+ "{'Type':'TEXT','Name':'T1','Text':'abc','Width':'160'},"
			+ "{'Type':'BUTTON','Name':'B1','Text':'Go','OnClick':[{'Command':'NOTIFY','Name':'T1'}]}]}}";

	static String dialog(String name) {
		return "{'Command':'DIALOG','Name':'" + name + "','Object':{'Layout':'LINEAR','Objects':["
				+ "{'Type':'TEXT','Name':'" + name + "Text','Text':'" + name + "'}]}}";
	}

	@Test
	public void logsInAndShowsTheServersScreen() throws Exception {
		assertEquals("guest", login.getString("Id"));
		assertEquals("guest", login.getString("Pass"));
		assertEquals("Android", login.getString("OS"));
		assertEquals("PAD", login.getString("Type"));
		assertEquals(activity.command.screenWidth, login.getInt("ResolutionH"));
		assertEquals(activity.command.screenHeight, login.getInt("ResolutionV"));
		assertEquals("PGSMonitor: connecting...", text("SplashText"));

		send(MAIN);
		JSONObject change = expect("CHANGE");
		assertEquals("Main", change.getString("DialogName"));
		assertEquals("S1", change.getString("SessionId"));
		assertEquals("abc", text("T1"));
		assertEquals(activity.command.screenWidth / 2, view("T1").getLayoutParams().width);
	}

	@Test
	public void clickSendsConditionWithTheNamedValues() throws Exception {
		showDialog(MAIN);
		view("B1").performClick();
		JSONObject condition = expect("CONDITION");
		assertEquals("B1", condition.getString("ActionName"));
		assertEquals("Clicked", condition.getString("ActionType"));
		assertEquals("S1", condition.getString("SessionId"));
		assertEquals("abc", reported(condition, "T1", "Text"));
		assertEquals("Go", reported(condition, "B1", "Text"));
	}

	@Test
	public void serverUpdatesAddsDeletesAndCloses() throws Exception {
		showDialog(MAIN);
		send("{'Command':'UPDATE','Object':{'Name':'T1','Text':'$OBJ(B1,Text)'}}");
		idleUntil(() -> text("T1").equals("Go"));

		send("{'Command':'ADD','Name':'Root','Objects':[{'Type':'TEXT','Name':'T2','Text':'added','Weight':1}]}");
		idleUntil(() -> activity.command.connection.findTaggedView("T2") != null);
		assertEquals("added", text("T2"));
		// Adding a name that is there changes that view, and keeps what the ADD does not give.
		send("{'Command':'ADD','Name':'Root','Objects':[{'Type':'TEXT','Name':'T2','Text':'again'}]}");
		idleUntil(() -> text("T2").equals("again"));
		assertEquals(1f, ((LinearLayout.LayoutParams) view("T2").getLayoutParams()).weight, 0f);

		send("{'Command':'DELETE','Name':'T2'}");
		idleUntil(() -> activity.command.connection.findTaggedView("T2") == null);

		showDialog(dialog("Second"));
		assertNull(activity.command.connection.findTaggedView("T1"));
		send("{'Command':'CLOSE','Name':'Second'}");
		assertEquals("Main", expect("CHANGE").getString("DialogName"));
		assertEquals("Go", text("T1"));
	}

	@Test
	public void popupClosedWithAButtonIsReported() throws Exception {
		showDialog(MAIN);
		send("{'Command':'POPUP','PopupTitle':'Ask','PopupButton1':'Yes','PopupButton2':'No',"
				+ "'Object':{'Layout':'LINEAR','Objects':[{'Type':'TEXT','Name':'PT','Text':'Sure?'}]}}");
		idleUntil(() -> activity.command.popupDialog != null);
		send("{'Command':'UPDATE','Object':{'Name':'PT','Popup':true,'Text':'Really?'}}");
		idleUntil(() -> text("PT").equals("Really?"));
		AlertDialog popup = activity.command.popupDialog;
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JSONObject closed = expect("CONDITION");
		assertEquals("Button1", closed.getString("ActionName"));
		assertEquals("PopupClosed", closed.getString("ActionType"));
		assertNull(activity.command.popupDialog);
	}

	@Test
	public void messagePopupLetsUpdatesAndClicksRun() throws Exception {
		showDialog(MAIN);
		send("{'Command':'POPUP','PopupTitle':'Note','PopupMessage':'Hello','PopupButton1':'OK'}");
		idleUntil(() -> activity.command.popupDialog != null);
		send("{'Command':'UPDATE','Object':{'Name':'T1','Popup':true,'Text':'lost'}}");
		send("{'Command':'UPDATE','Object':{'Name':'T1','Text':'after'}}");
		idleUntil(() -> text("T1").equals("after"));
		view("B1").performClick();
		assertEquals("after", reported(expect("CONDITION"), "T1", "Text"));
	}

	@Test
	public void soundWhoseFileIsMissingLeavesTheAppRunning() throws Exception {
		showDialog(MAIN);
		send("{'Command':'SOUND','FileSource':'BUILTIN','File':'none.mp3'}");
		send("{'Command':'SOUND','FileSource':'STORAGE','File':'none.mp3'}");
		send("{'Command':'UPDATE','Object':{'Name':'T1','Text':'after'}}");
		idleUntil(() -> text("T1").equals("after"));
	}

	@Test
	public void errorShowsItsMessageAndDropsTheSession() throws Exception {
		showDialog(MAIN);
		send("{'Command':'ERROR','Status':'Authentication','Message':'wrong password'}");
		idleUntil(() -> "エラー：wrong password".equals(ShadowToast.getTextOfLatestToast()));
		view("B1").performClick();
		assertFalse(expect("CONDITION").has("SessionId"));
	}

	@Test
	public void malformedFrameIsReportedAndTheNextOneStillRuns() throws Exception {
		send("{'Command':'DIALOG',");
		idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("OnReveiveでコマンド解析に失敗しました"));
		assertFalse(ShadowToast.getTextOfLatestToast().contains("\u0000"));
		showDialog(MAIN);
		assertEquals("abc", text("T1"));
	}

	@Test
	public void definedCommandsRunByName() throws Exception {
		showDialog("{'Command':'DIALOG','Name':'Main','Object':{'Layout':'LINEAR','Objects':["
				+ "{'Type':'TEXT','Name':'T1','Text':'abc'},"
				+ "{'Type':'SLIDEBAR','Name':'S1','OnRelease':'Mark'}]}}");
		send("{'Command':'DEFINE','Name':'Mark','Commands':[{'Command':'UPDATE','Object':{'Name':'T1','Text':'marked'}}]}");
		idleFor(300);
		assertEquals("abc", text("T1"));
		activity.onSlideReleased((draretec.pgsmonitor.Objects.PGSSlideBar) view("S1"));
		assertEquals("marked", text("T1"));
	}

	@Test
	public void timerRunsTheScreensOnTimerCommand() throws Exception {
		showDialog("{'Command':'DIALOG','Name':'Main','OnTimer':{'Command':'NOTIFY','Name':'T1'},'Object':{'Layout':'LINEAR','Objects':["
				+ "{'Type':'TEXT','Name':'T1','Text':'abc'}]}}");
		send("{'Command':'TIMER','Time':500}");
		idleFor(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		JSONObject condition = expect("CONDITION");
		assertEquals("Timer", condition.getString("ActionType"));
		assertEquals("abc", reported(condition, "T1", "Text"));
	}

	@Test
	public void openShowsABuiltInScreen() throws Exception {
		showDialog(MAIN);
		send("{'Command':'OPEN','File':'Error.json','FileSource':'BUILTIN'}");
		assertEquals("ERROR", expect("CHANGE").getString("DialogName"));
	}

	@Test
	public void fileFromTheServerIsShownAndCachedUntilItsDate() throws Exception {
		showDialog(MAIN);
		byte[] screen = dialog("Second").getBytes(StandardCharsets.UTF_8);
		send("{'Command':'OPEN','File':'screens/Second.json'}");
		JSONObject get = expect("GETFILE");
		assertEquals("screens/Second.json", get.getString("File"));
		send("{'Command':'PUTFILE','File':'screens/Second.json','Length':" + screen.length + ",'Date':'40-12-31 00:00:00'}", screen);
		assertEquals("Second", expect("CHANGE").getString("DialogName"));
		assertEquals("Second", text("SecondText"));

		send("{'Command':'OPEN','File':'screens/Second.json'}");
		JSONObject next = expect("CHANGE");
		assertEquals("Second", next.getString("DialogName"));
		assertTrue(received.stream().noneMatch(f -> "GETFILE".equals(f.optString("Command"))));

		// A file cut short by a dropped connection leaves nothing behind.
		send("{'Command':'PUTFILE','File':'screens/Third.json','Length':100,'Date':'40-12-31 00:00:00'}", new byte[10]);
		client.close();
		acceptClient();
		assertEquals(0, activity.getFilesDir().list((dir, name) -> name.startsWith("putfile")).length);
	}

	@Test
	public void missingFileFallsBackToTheBuiltInOne() throws Exception {
		showDialog(MAIN);
		send("{'Command':'OPEN','File':'Error.json'}");
		expect("GETFILE");
		send("{'Command':'PUTFILE','File':'Error.json','Status':'ERROR'}");
		assertEquals("ERROR", expect("CHANGE").getString("DialogName"));
	}

	@Test
	public void menuReconnectsAndLogsInAgain() throws Exception {
		showDialog(MAIN);
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		acceptClient();
		JSONObject change = expect("CHANGE");
		assertEquals("guest", change.getString("Id"));
		assertEquals("Main", change.getString("DialogName"));
	}

	@Test
	public void menuRegistersTheAddressAndReconnects() throws Exception {
		showDialog(MAIN);
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		View confirm = ShadowDialog.getLatestDialog().findViewById(R.integer.IPSET_DLG);
		// the user field is the second cell of the first row of the first table
		ViewGroup firstRow = (ViewGroup) ((ViewGroup) ((ViewGroup) confirm.getParent()).getChildAt(0)).getChildAt(0);
		((EditText) firstRow.getChildAt(1)).setText("alice");
		confirm.performClick();
		SharedPreferences pref = activity.getSharedPreferences("app_data", Context.MODE_PRIVATE);
		assertEquals("alice", pref.getString("user", null));
		assertEquals(serverSocket.getLocalPort(), pref.getInt("port", 0));
		acceptClient();
		assertEquals("alice", expect("CHANGE").getString("Id"));
	}

	@Test
	public void menuClearsDataAndExits() throws Exception {
		activity.openFileOutput("cached.png", Context.MODE_PRIVATE).close();
		activity.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(0, activity.fileList().length);
		assertFalse(activity.getSharedPreferences("app_data", Context.MODE_PRIVATE).contains("ipaddress"));
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backShowsThePreviousScreen() throws Exception {
		showDialog(MAIN);
		showDialog(dialog("Second"));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Main", expect("CHANGE").getString("DialogName"));
		assertEquals("abc", text("T1"));
	}

	@Test
	public void rotationLaysTheScreenOutForTheNewSize() throws Exception {
		showDialog(MAIN);
		int portrait = view("T1").getLayoutParams().width;
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		assertEquals(activity.command.screenWidth / 2, view("T1").getLayoutParams().width);
		assertTrue(view("T1").getLayoutParams().width > portrait);
	}
}
