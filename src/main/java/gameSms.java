import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The purchase pages, drawn over the game while showSms is set. Page 0 revives the heroes when one
 * falls, pages 1 to 5 buy GameText.upgradeItems, pages 6 to 10 unlock the next stage and page 11
 * unlocks them all. A page asks, sends one SMS through SmsSender and shows the answer; only a sent
 * SMS grants the purchase. The address and text are the JAD's SMS-Address and SMS-Text.
 */
public abstract class gameSms extends MIDlet {
	public static boolean showSms = false;

	/** 0 asking, 1 sending, 2 paid, 3 unpaid: the index of the line shown in GameText.smsPrompts. */
	private int smsState;
	private int smsPage;

	public final void GoSmsPage(int page) {
		smsPage = page;
		smsState = 0;
		showSms = true;
	}

	public final void drawSmsPage(Graphics g) {
		// The page covers the whole 240 by 320 screen, so the clip is reset first; a clip left
		// over from the game would cut the page.
		g.setClip(0, 0, 240, 320);
		g.setFont(Display.font);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		String item;
		if (smsPage == 0) {
			item = GameText.reviveItem;
		} else if (smsPage <= 5) {
			item = GameText.upgradeItems[smsPage - 1];
		} else {
			// Pages 6 to 10 all show the next-stage line; only page 11 shows the all-stages one.
			item = GameText.levelClearItems[smsPage == 11 ? 1 : 0];
		}
		g.setColor(0xffff00);
		g.drawString(item, 120, 160 - GameCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString(GameText.smsPrompts[smsState], 120, 160, Graphics.TOP | Graphics.HCENTER);
		// No soft key is drawn while sending, and keyPressedSmsPage has no case for state 1, so
		// keys are ignored then.
		if (smsState != 1) {
			Main.gc.buttonSprite.draw(g, 7, 300, 1, 1);
		}
		if (smsState == 0) {
			Main.gc.buttonSprite.draw(g, 216, 300, 1, 2);
		}
	}

	/** Gets the key code with its sign dropped, as GameCanvas.keyPressed passes it on. */
	public final void keyPressedSmsPage(int key) {
		switch (smsState) {
		case 0:
			// Game action 8 is FIRE in MIDP. Key 7 is the right soft key's code with its sign
			// dropped.
			if (Main.gc.getGameAction(key) == 8) {
				smsState = 1;
				new SmsSender(this, getAppProperty("SMS-Address"), getAppProperty("SMS-Text")).start();
			} else if (key == 7) {
				showSms = false;
			}
			break;
		case 2:
		case 3:
			showSms = false;
			break;
		}
	}

	/** Called once per send, on SmsSender's thread. */
	public final void smsResult(boolean sent) {
		if (!sent) {
			smsState = 3;
			return;
		}
		// The state is set before the grant, so the page shows paid even if granting throws.
		smsState = 2;
		GameCanvas gc = Main.gc;
		BattleUnit hero = gc.hero;
		try {
			switch (smsPage) {
			// Pages 0 and 4 both refill hp.
			case 0:
			case 4:
				gc.refillHp();
				break;
			case 1:
				gc.feedUnit(hero);
				gc.showMainMenu();
				break;
			case 2:
				hero.hp += 15;
				gc.savePlanProgress();
				break;
			case 3:
				hero.mp += 15;
				gc.savePlanProgress();
				break;
			case 5:
				hero.mp = BattleUnit.bossMpTable[hero.level];
				break;
			case 11:
				// SmsTest expects dialogShown set after an all-stages unlock and clear after a
				// single-stage one.
				gc.dialogShown = true;
				gc.advancePlan();
				break;
			default:
				gc.advancePlan();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
