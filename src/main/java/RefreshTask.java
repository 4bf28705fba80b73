/*
 * Forwards each timer tick to the canvas's onTick method.
 */
import java.util.TimerTask;

class RefreshTask extends TimerTask {

	private BlackjackCanvas canvas;

	public RefreshTask(BlackjackCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.onTick();
	}
}
