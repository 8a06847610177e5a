/*
 * Shows a full-screen panel with a background colour, an optional icon frame centred vertically,
 * and optionally a looping progress bar below the icon. The display loop calls update with the
 * elapsed milliseconds and then calls paint. A key press, or the elapsed time reaching threshold
 * (once), posts callbackId with this panel to Display.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressPanel extends ScreenBase {

	private int			elapsed			= 0;
	/**
	 * When false, paint skips the background and the icon; onShow sets it, and every paint of a
	 * progress panel forces it.
	 */
	private boolean		dirty			= true;
	private boolean		showProgress	= false;
	public int			callbackId		= -1;
	public int			threshold		= -1;
	public int			iconIndex		= -1;
	public int			bgColor			= 0;

	/**
	 * Shared by all panels and measured in hundredths of a pixel of fill, so a new progress panel
	 * resets the bar for every panel.
	 */
	public static int	progressValue;
	public static final int barWidth	= screenWidth / 3;

	private ProgressPanel() {
	}

	/**
	 * Creates an image panel with the given background colour.
	 */
	public static final ProgressPanel newIcon(int iconIndex, int bgColor) {
		ProgressPanel progressPanel = new ProgressPanel();
		progressPanel.iconIndex = iconIndex;
		progressPanel.bgColor = bgColor;
		return progressPanel;
	}

	/** 图标 + 进度条 */
	public static final ProgressPanel newProgress(int iconIndex) {
		ProgressPanel progressPanel = new ProgressPanel();
		progressPanel.iconIndex = iconIndex;
		progressValue = 0;
		progressPanel.showProgress = true;
		return progressPanel;
	}

	/** 图标 + 进度条 + 背景色 */
	public static final ProgressPanel newProgressWithColor(int iconIndex, int bgColor) {
		ProgressPanel progressPanel = new ProgressPanel();
		progressPanel.iconIndex = iconIndex;
		progressValue = 0;
		progressPanel.showProgress = true;
		progressPanel.bgColor = bgColor;
		return progressPanel;
	}

	public final void onShow() {
		elapsed = 0;
		dirty = true;
	}

	public final void onKeyPressed(int key) {
		if (callbackId != -1)
			Display.post(callbackId, this);
	}

	public final void update(int millisElapsed) {
		elapsed += millisElapsed;
		if (callbackId != -1 && threshold >= 0 && elapsed >= threshold) {
			// Clearing threshold makes the timed callback fire only once for each threshold that
			// is set.
			threshold = -1;
			Display.post(callbackId, this);
		}
		// 进度条填充动画，每 5000 毫秒填满一次后循环
		if (showProgress) {
			// Example: with barWidth 80, a 100 ms step adds 80*100*100/5000 = 160, so 50 steps
			// reach 8000 and the modulo wraps the value to 0.
			progressValue += barWidth * 100 * millisElapsed / 5000;
			progressValue %= barWidth * 100;
		}
		try {
			// Blocks the calling thread for 100 ms on every update call.
			Thread.sleep(100L);
		} catch (InterruptedException interruptedexception) {
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int totalHeight = 0;
		short[] iconFrame = null;
		int y;
		if (iconIndex >= 0) {
			iconFrame = ResourceCache.frames[iconIndex];
			totalHeight += iconFrame[3] + 4;
		}
		// Subtraction binds tighter than the shift, so this is (screenHeight - totalHeight) / 2.
		y = screenHeight - totalHeight >> 1;
		// 进度条需要边填充边重绘背景，强制 dirty
		if (showProgress)
			dirty = true;
		if (dirty) {
			// 填充背景色
			g.setColor(bgColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (iconIndex >= 0) {
			if (dirty) {
				// drawFrame subtracts frame[4] and frame[5] again, so the frame's top-left corner
				// lands at the horizontal centre and at y.
				int drawX = (screenWidth - iconFrame[2] >> 1) + iconFrame[4];
				int drawY = y + iconFrame[5];
				ResourceCache.drawFrame(drawX, drawY, iconIndex, g);
			}
			y += iconFrame[3] + 4;
		}
		if (showProgress) {
			int progX = (screenWidth - barWidth) / 2;
			int progW = barWidth;
			// Keeps the 8-row outline (y through y+7) on screen by moving it onto the last rows.
			if (y + 7 >= screenHeight)
				y = screenHeight - 7 - 1;
			// 边框
			g.setColor(0xA0A0A0);
			g.drawRect(progX, y, progW, 7);
			// 四角暗点
			g.setColor(0x202020);
			g.fillRect(progX, y, 1, 1);
			g.fillRect(progX + progW, y, 1, 1);
			g.fillRect(progX, y + 7, 1, 1);
			g.fillRect(progX + progW, y + 7, 1, 1);
			// 填充
			g.setColor(0xB0B0B0);
			// Example: a progressValue of 4000 gives a fill 37 pixels wide inside the border.
			g.fillRect(progX + 2, y + 2, progressValue / 100 - 3, 4);
		}
		dirty = false;
	}
}
