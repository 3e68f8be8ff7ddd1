/*
 * Draws a small list menu with rows 18 pixels apart from topY and a white, black-outlined box
 * behind the selected row. setup must run before paint, since the constructor stores nothing. mode
 * picks the layout: 0 centers plain labels, 1 adds a toggle text per row, and 2 shows a two-digit
 * counter. Each paint flips blink, so the arrow markers flash on alternate frames. activate flips
 * a flag or lowers the counter.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu
{
	int itemCount;  // number of items
	private String[] labels;  //  menu labels
	/**
	 * options, alternates and flags are assigned from outside. In mode 1 they are read for every
	 * row except the last.
	 */
	public String[] options; // text shown when the flag is true
	public String[] alternates; // text shown when the flag is false
	public boolean[] flags;  // per-item toggle state
	public byte counter = 1;  // counter value edited in mode 2
	public byte maxCounter;

	private BitmapFont painter;  // ref to text print routines

	int mode;  // 0 = main, 1 = 2-choice, 2 = counter
	public int centerX, topY;  // location

	public int selected = 0;  // highlighted item

	private boolean blink = false;

	private int rowIndex, textWidth;

	public OptionMenu(GameCanvas parent){}


	public final void setup(String[] labels, int centerX, int topY, BitmapFont painter, int mode){
		this.labels = labels;
		this.itemCount = labels.length;
		this.centerX = centerX;
		this.topY = topY;
		this.painter = painter;
		this.mode = mode;
	}

	public final void paint(Graphics g){
		switch(this.mode){
			case 0:
				//  highlight bar and centered menu text
				g.setColor(0xffffff);
				g.fillRect(this.centerX-46,this.topY-2+this.selected*18,90,18);
				g.setColor(0);
				g.drawRect(this.centerX-46,this.topY-2+this.selected*18,90,18);
				this.rowIndex = 0;
				while(this.rowIndex<this.itemCount){
					String label = this.labels[this.rowIndex];
					// '#' characters are not counted twice toward the width
					int accents = 0;
					for(int idx=0;idx<label.length();idx++){
						if(label.charAt(idx) == '#')accents++;
					}
					// Gives half the counted width at 7 pixels per character, with each '#'
					// removing two characters. For example, "A#B" gives (3-2)*7/2 = 3, so the text
					// starts 3 pixels left of centerX.
					this.textWidth = (label.length()- (accents << 1))*7/2;
					this.painter.drawText(this.labels[this.rowIndex], this.centerX-this.textWidth, this.topY + 18*this.rowIndex, g);
					this.rowIndex++;
				}
				break;
			case 1:
				//  draw white rect
				g.setColor(0xffffff);
				g.fillRect(this.centerX-56,this.topY-2+this.selected*18,113,18);
				g.setColor(0);
				g.drawRect(this.centerX-56,this.topY-2+this.selected*18,113,18);
				this.rowIndex = 0;
				while(this.rowIndex<this.itemCount){
					this.painter.drawText(this.labels[this.rowIndex], this.centerX-50, this.topY + 18*this.rowIndex, g);
					if(this.rowIndex == this.selected)this.painter.drawText(this.labels[this.rowIndex], this.centerX-50, this.topY + 18*this.rowIndex, g);
					// The last row ends after its label, with no arrows or toggle text, and
					// activate ignores it too.
					if(this.rowIndex == this.itemCount-1)break;
					if(this.rowIndex == this.selected && this.blink)this.painter.drawText("<    >", this.centerX+13, this.topY + 18*this.rowIndex, g);
					if(this.flags[this.rowIndex])this.painter.drawText(this.options[this.rowIndex], this.centerX+24, this.topY + 18*this.rowIndex, g);
					else this.painter.drawText(this.alternates[this.rowIndex], this.centerX+24, this.topY + 18*this.rowIndex, g);
					this.rowIndex++;
				}
				break;
			case 2:
				g.setColor(0xffffff);
				g.fillRect(this.centerX-45, this.topY-2+this.selected*18, 86, 18);
				g.setColor(0);
				g.drawRect(this.centerX-45, this.topY-2+this.selected*18, 86, 18);
				this.painter.drawText(this.labels[0], this.centerX-40, this.topY, g);
				// The arrows stay on while row 1 is selected and flash while the counter row is
				// selected.
				if(this.selected != 0 || this.blink)this.painter.drawText("<   >", this.centerX, this.topY, g);
				// Pads the counter to two digits, so 7 shows as "07".
				if(this.counter < 10)this.painter.drawText("0" + this.counter, this.centerX+10, this.topY, g);
				else this.painter.drawText(""+this.counter, this.centerX+10, this.topY, g);
				this.painter.drawText(this.labels[1], this.centerX-40, this.topY+18, g);
				break;
		}
		this.blink = !this.blink;
	}


	public final void moveUp(){
		this.selected--;
		// Wraps around, so moving up from row 0 selects the last row. moveDown wraps the other
		// way.
		if(this.selected == -1)this.selected = this.itemCount-1;
	}


	public final void moveDown(){
		this.selected++;
		if(this.selected == this.itemCount)this.selected = 0;
	}

	public final void activate(){
		if(this.mode == 0)return;
		if(this.mode == 2 && this.selected == 0)
		{
			// The counter never goes below 1.
			if(this.counter > 1)this.counter--;
			return;
		}
		if(this.selected == this.itemCount-1)return;
		this.flags[this.selected] = !this.flags[this.selected];
		// Row 1 also drives MainMidlet.musicFailed. When the flag turns false the player is
		// stopped, and any exception from stop is ignored.
		if(this.selected == 1){
			MainMidlet.musicFailed = this.flags[this.selected];
			if(!MainMidlet.musicFailed)
			{
				try
				{
					MainMidlet.player.stop();
				}
				catch(Exception e)
				{
				}
			}
		}
	}
}
