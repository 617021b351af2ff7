/**
 * A message that slides up from the bottom of the map screen and goes away once its time is
 * over. -1 colours are never stored: World keeps the defaults for them.
 */
public final class Notice {

	public String title;
	public String text;
	public int y;
	public long endTime;

	public Sprite icon;
	public Unit target; // Its name heads the notice
	public int color = 0xffffff;
	public int lineColor = 0xffffff;
	public int fillColor = 0x203060;
}
