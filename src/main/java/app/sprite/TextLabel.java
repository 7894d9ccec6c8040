package app.sprite;

import app.basic.runtime.ArrayRef;

import app.sprite.modifier.TextModifier;

import util.text.WordUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

//Instances of this class contain text written using sprites from
//a character bitmap font.
public class TextLabel
{
	public String text; //Current displayed text
	public float x; //Screen x coordinate
	public float y; //Screen y coordinate
	public float maxWidth;
	public int alignment; //Text alignment, -1=left, 0=center, 1=right
	public BitmapFont font; //Font used to render this text
	public float scale; //Dimension scaler for glyphs
	public float lineCount; //Number of lines of text if multiline
	public float red;
	public float green;
	public float blue;
	public float alpha; //Current RGBA color

	public boolean hidden;

	public Sprite glyphs[]; //Sprite objects used to render the text glyphs.

	//Line by line text after word wrapping. The spaces that separated
	//the words at the line breaks are not part of the lines.
	public String lines[] = null;

	public int charCount = 0;
	public float rotation; //Rotation in degrees
	public boolean active; //True to show the glyphs

	//Animation timers
	public long moveEndTime = 0;
	public long moveDuration = 0;
	public long rotateEndTime = 0;
	public long rotateDuration = 0;

	public boolean spinning = false; //True to animate the rotation
	public float delta, rotateVelocity;
	public float spinSpeed = 0.0f; //Spin speed
	public float spinAccumulated = 0.0f; //Degrees spun since last spin event
	public int spinCount = 0; //Spin loops remaining, 0 or less=infinite
	public boolean turning = false; //True to animate a rotation to target
	public float turnTarget = 0.0f; //Target rotation

	public boolean moving = false; //True to animate a color change
	public float targetX = 0.0f, velocityX = 0.0f, //Red and green targets and velocities
		targetY = 0.0f, velocityY = 0.0f,
		targetOffsetX = 0.0f, offsetVelocityX = 0.0f, //Blue and alpha targets and velocities
		targetOffsetY = 0.0f, offsetVelocityY = 0.0f;

	public boolean scaling = false; //True to animate a glyph scale change
	public float targetScale = 0.0f, scaleSpeed; //Scale target and current scale change speed

	public TextModifier modifiers[] = new TextModifier[10]; //Active text modifiers
	public int glyphIndex;

	public ArrayRef tag = null; //Tag passed to the events of this label

	//Place a glyph for a letter in the glyphs array
	public final void placeGlyph(int sprIndex, Sprite[] targetSprites, float x, float y, int frame)
	{
		// Sprite at sprIndex must already exist; wrapText sizes glyphs to the total character
		// count of all lines.
		Sprite spr = targetSprites[sprIndex];
		spr.setTileset(font);
		// Tile index is the font frame plus one; a character not in the font (frame -1) is hidden.
		spr.setTileIndex(frame + 1);
		spr.setScale(scale, scale);
		spr.colorRed = red;
		spr.colorGreen = green;
		spr.colorBlue = blue;
		spr.colorAlpha = alpha;
		spr.posX = x;
		spr.posY = y;
		// Refresh runs before the anchor is set, so the anchor is the label position at mid cell
		// height, not the glyph's own position.
		spr.updateVertices();
		spr.pivotX = this.x;
		spr.pivotY = this.y + font.cellSize / 2;
		spr.pivotRelative = false;
		spr.setRotation(rotation);
		spr.visible = active && frame >= 0;
	}

	public void setTint(float r, float g, float b, float a)
	{
		red = r;
		green = g;
		blue = b;
		alpha = a;
		applyColor();
	}

	public final void applyColor()
	{
		// wrapText leaves glyphs null when the text is empty or null; placeGlyph takes the colour
		// from the fields once there are glyphs.
		if(glyphs == null) return;
		for(Sprite spr: glyphs)
		{
			spr.colorRed = red;
			spr.colorGreen = green;
			spr.colorBlue = blue;
			spr.colorAlpha = alpha;
		}
	}

	//Wrap the text into lines and rebuild the glyphs array
	//if the number of characters changed.
	public final void wrapText()
	{
		// Lines are cleared first so every early return below leaves lines and glyphs consistent.
		lines = null;
		if(text != null)
		{
		ArrayList<String> lineList = new ArrayList<String>();

		// Each candidate is the current line plus the next word; a line is committed only once the
		// candidate exceeds maxWidth.
		int wordCount = WordUtils.countWords(text, ' ');
		String line = WordUtils.getWord(text, 0, ' ');
		String word = "";
		String candidate = line;
		for(int i = 1; i < wordCount; i++)
		{
			//Start a new line if the line with
			//the last word is out of range
			if(measureWidth(candidate) > maxWidth)
			{
				lineList.add(line);
				line = word;
			}
			else line = candidate;
			word = WordUtils.getWord(text, i, ' ');
			candidate = WordUtils.joinWords(line, word, ' ');
		}

		// The last candidate is checked after the loop because the loop measures each candidate
		// only on the next pass.
		if(measureWidth(candidate) > maxWidth)
		{
			lineList.add(line);
			candidate = word;
		}

		// An empty candidate is dropped, so empty text yields no lines and takes the zero-line
		// branch below.
		if(candidate.length() > 0) lineList.add(candidate);
		lineCount = lineList.size();

		lines = new String[lineList.size()];
		lines = lineList.toArray(lines);
		}

		if(lines == null) //No text?
		{
		charCount = 0;
		glyphs = null;
		return;
		}
		else if(lines.length < 1)
		{
		charCount = 0;
		glyphs = null;
		lines = null;
		return;
		}

		// Characters over all lines.
		int totalChars = 0;
		for(String line: lines)
		{
		totalChars += line.length();
		}
		if(totalChars < 1)
		{
		charCount = 0;
		glyphs = null;
		return;
		}

		//Check if glyphs array can be reused
		if(glyphs == null || charCount != totalChars)
		{
		charCount = totalChars;
		glyphs = new Sprite[charCount];
		for(int i = 0; i < charCount; i++)
		{
			glyphs[i] = new Sprite(x, y, font.cellSize, font.cellSize, font);
			glyphs[i].removed = false;
		}
		}

		layoutLines();
	}

	//Get the height of a line of text in pixels
	public float lineHeight()
	{
		return ((font == null) ? 0 : font.cellSize) * scale;
	}

	//Recalculate lines positions/alignment etc
	public final void layoutLines()
	{
		if(lines == null) return;
		else if(lines.length < 1) return;

		float xt = x; //Current line position
		int sprIndex = 0; //Index used for placing a line of text
		float yt = y; //Current line vertical position
		// Block is centred on y, for example two lines of height 15 start 16 above y.
		yt -= (lineHeight()+1) * lineCount / 2; //Start higher for multiple lines

		for(String line: lines)
		{
		//Measure the text to align
		switch(alignment)
		{
			case -1: //Left alignment, no adjustment
			layoutString(line, sprIndex, glyphs, xt, yt);
			break;
			case 0: //Center alignment
			// Centred lines use measureWidth, which adds 1 per character to match the 1 pixel gap
			// left by layoutString.
			layoutString(line, sprIndex, glyphs, xt - measureWidth(line) / 2, yt);
			break;
			case 1: //Right alignment
			int chars = line.length();
			if(chars < 1) break;
			float lineX = xt; //Each line is placed leftwards from the label position
			// Right aligned text walks the line backwards, so glyph slots for the line are filled
			// last character first.
			for(int i = chars - 1, glyphIndex = sprIndex; i >= 0; i--, glyphIndex++)
			{
				String letter = line.substring(i, i + 1);
				int frame = font.indexOfChar(letter);
				// Each glyph steps left by its scaled width plus the 1 pixel gap before being
				// placed.
				lineX = lineX - font.getCharWidth(letter) * scale - 1.0f;
				placeGlyph(glyphIndex, glyphs, lineX, yt, frame);
			}
			break;
		}
		// Slots advance by line length for every alignment so the next line starts after this
		// line's glyphs.
		sprIndex += line.length();
		yt += lineHeight() + 1; //Vertical space between lines
		}
	}

	//Place the glyphs of a line from left to right
	public final void layoutString(String line, int sprIndex, Sprite[] targetSprites, float xt, float yt)
	{
		int chars = line.length();
		if(chars < 1) return;
		for(int i = 0; i < chars; i++, sprIndex++)
		{
			String letter = line.substring(i, i + 1);
			placeGlyph(sprIndex, targetSprites, xt, yt, font.indexOfChar(letter));
			// Advance is scaled width plus 1, for example a width 8 glyph at scale 2 moves 17.
			xt = 1.0f + (font.getCharWidth(letter) * scale + xt);
		}
	}

	public void rotateTo(float theta, float time)
	{
		// A zero or negative time rotates at once with no animation and no turn end event.
		if(time <= 0.0f)
		{
			turnTarget = 0.0f;
			rotateVelocity = 0.0f;
			turning = false;
			setRotation(theta);
		}
		else
		{
			turnTarget = theta;
			// Velocity in degrees per second covers the signed shortest difference over the given
			// time.
			rotateVelocity = GameEngine.angleDifference(rotation, turnTarget) / time;
			turning = true;
		}
	}

	public float getMoveProgress()
	{
		if(!isMoving() && moveDuration != 0)
		{
			return (float)((moveEndTime - GameEngine.elapsedSinceStart() )/(double)moveDuration);
		}
		else return 0.0f;
	}

	public float getRotateProgress()
	{
		if(!isRotateDone() && rotateDuration != 0)
		{
			return (float)((rotateEndTime - GameEngine.elapsedSinceStart() )/(double)rotateDuration);
		}
		else return 0.0f;
	}

	//Add a modifier to the first free slot of the modifiers array
	public void addModifier(TextModifier modifier)
	{
		for(int i = 0; i < 10; i++)
		{
			// The same modifier is never added twice.
			if(modifiers[i] == modifier) return;
			if(modifiers[i] == null)
			{
				modifiers[i] = modifier;
				return;
			}
		}
		// When all 10 slots are full the modifier is not added.
		GameLog.logWarning("TOO MANY TEXT MODIFIERS - " + modifier.describe());
		for(int i = 0; i < 10; i++)
		{
			// Throws if any slot is null, though that loop only runs when all slots are filled.
			GameLog.logWarning("TOO MANY TEXT MODIFIERS Dump - " + modifiers[i].describe());
		}
	}

	//Create a new text label object using
	//the specified alignment, text, font
	//and screen coordinates
	public TextLabel(String newText, BitmapFont useFont, float screenX, float screenY, float width, int align)
	{
		text = newText;
		x = screenX;
		y = screenY;
		maxWidth = width;
		alignment = align;
		font = useFont;
		scale = 1.0f;
		lineCount = 0;
		hidden = false;
		red = green = blue = alpha = 1.0f;
		active = true;

		// Wrapping needs font, scale and maxWidth, so it runs after every field is set.
		wrapText();
	}

	public void setRotation(float theta)
	{
		rotation = GameEngine.modulo(theta, 360.0f);
		layoutLines();
	}

	//Rotate text label counter-clockwise in degrees
	public void rotate(float theta)
	{
		rotation = GameEngine.modulo(rotation + theta, 360.0f);
		layoutLines();
	}

	//Change the text of the label
	public void setText(String newText)
	{
		//If the text has changed
		//wrap it again
		if(text == null || !text.equals(newText))
		{
		text = newText;
		wrapText();
		}
	}

	//True if all planned move animations have completed
	public boolean isMoving()
	{
		return GameEngine.elapsedSinceStart() > moveEndTime;
	}

	//True if all planned rotate animations are done
	public boolean isRotateDone()
	{
		return GameEngine.elapsedSinceStart() > rotateEndTime;
	}

	public final float measureWidth(String string)
	{
		// Width is the scaled font width plus 1 per character for the glyph gap.
		return font.measureWidth(string) * scale + 1.0f * string.length();
	}

	public void update(GL10 gl, float secondsElapsed)
	{
		// Without glyphs nothing animates, fires events or draws.
		if(glyphs == null) return;

		//Fire off events for completed animations
		if(moveDuration != 0 && isMoving())
		{
		moveDuration = 0;
		moveEndTime = 0;
		if(GameEngine.getInstance().updater != null)
			GameEngine.getInstance().updater.onEvent(this, tag, 1); //Move complete
		}

		if(rotateDuration != 0 && isRotateDone())
		{
		rotateDuration = 0;
		rotateEndTime = 0;
		if(GameEngine.getInstance().updater != null)
			GameEngine.getInstance().updater.onEvent(this, tag, 2); //Rotate complete
		}

		// Spinning takes priority over turning when both are set.
		if(!spinning && !turning) {}
		else if(spinning)
		{
		delta = spinSpeed * secondsElapsed;
		// Accumulation uses the absolute delta so spins in either direction count full turns.
		spinAccumulated += Math.abs(delta);
		if(spinAccumulated >= 360.0f)
		{
			spinAccumulated -= 360.0f;
			// A spin count of 0 or less never ends on its own.
			if(spinCount > 0) //Handle spin loops
			{
				spinCount--;
				if(spinCount < 1)
				{
					spinning = false;
					spinSpeed = 0.0f;
					spinCount = 0;
					spinAccumulated = 0.0f;
					if(GameEngine.getInstance().updater != null)
						GameEngine.getInstance().updater.onEvent(this, tag, 6); //Spin end
				}
			}
		if(spinning && GameEngine.getInstance().updater != null)
			GameEngine.getInstance().updater.onEvent(this, tag, 5); //Spin loop ended
		}
		rotate(delta);
		}
		else //Turning
		{
		delta = rotateVelocity * secondsElapsed;
		//Check for rotation completion
		if(Math.abs(GameEngine.angleDifference(turnTarget, rotation)) < Math.abs(delta))
		{
			setRotation(turnTarget);
			turnTarget = 0.0f;
			rotateVelocity = 0.0f;
			turning = false;
			if(GameEngine.getInstance().updater != null)
				GameEngine.getInstance().updater.onEvent(this, tag, 7); //Turn ended
		}
		else rotate(delta);
		}

		if(moving)
		{
			boolean colorChanged = false;
			delta = Math.abs(velocityX * secondsElapsed);
			if(red < targetX)
			{
				red += delta;
				// Clamping zeroes the channel's velocity, which is how completion is detected
				// below.
				if(red > targetX) {red = targetX; velocityX = 0.0f;}
				colorChanged = true;
			}
			else if(red > targetX)
			{
				red -= delta;
				if(red < targetX) {red = targetX; velocityX = 0.0f;}
			colorChanged = true;
			}
			delta = Math.abs(velocityY * secondsElapsed);
			if(green < targetY)
			{
				green += delta;
				if(green > targetY) {green = targetY; velocityY = 0.0f;}
				colorChanged = true;
			}
			else if(green > targetY)
			{
				green -= delta;
				if(green < targetY) {green = targetY; velocityY = 0.0f;}
				colorChanged = true;
			}
			delta = Math.abs(offsetVelocityX * secondsElapsed);
			if(blue < targetOffsetX)
			{
				blue += delta;
				if(blue > targetOffsetX) {blue = targetOffsetX; offsetVelocityX = 0.0f;}
				colorChanged = true;
			}
			else if(blue > targetOffsetX)
			{
				blue -= delta;
				if(blue < targetOffsetX) {blue = targetOffsetX; offsetVelocityX = 0.0f;}
				colorChanged = true;
			}
			delta = Math.abs(offsetVelocityY * secondsElapsed);
			if(alpha < targetOffsetY)
			{
				alpha += delta;
				if(alpha > targetOffsetY) {alpha = targetOffsetY; offsetVelocityY = 0.0f;}
				colorChanged = true;
			}
			else if(alpha > targetOffsetY)
			{
				alpha -= delta;
				if(alpha < targetOffsetY) {alpha = targetOffsetY; offsetVelocityY = 0.0f;}
				colorChanged = true;
			}
			if(colorChanged) applyColor();
			// Color animation ends only when all four velocities are zero, so a channel already at
			// its target with a nonzero velocity keeps it running.
			if(velocityX == 0.0f && velocityY == 0.0f && offsetVelocityX == 0.0f && offsetVelocityY == 0.0f)
			{
				moving = false;
				targetOffsetY = offsetVelocityY = 0.0f;
			if(GameEngine.getInstance().updater != null)
				GameEngine.getInstance().updater.onEvent(this, tag, 3); //Color change ended
			}
		}

		if(scaling)
		{
			delta = Math.abs(scaleSpeed * secondsElapsed);
			if(scale < targetScale)
			{
				scale += delta;
				if(scale > targetScale) scale = targetScale;
			// Scaling rewraps because line widths change with scale.
			wrapText();
			}
			else if(scale > targetScale)
			{
				scale -= delta;
				if(scale < targetScale) scale = targetScale;
			wrapText();
			}
			// Exact float compare holds because the scale is clamped to the target.
			if(scale == targetScale)
			{
				scaling = false;
				if(GameEngine.getInstance().updater != null)
					GameEngine.getInstance().updater.onEvent(this, tag, 4); //Scale ended
			}
		}

		//Process text modifiers
		for(glyphIndex = 0; glyphIndex < 10; glyphIndex++)
		{
			if(modifiers[glyphIndex] == null) continue;
			modifiers[glyphIndex].apply(this, secondsElapsed);
			// Finished modifiers are freed after apply so their slot can be reused.
			if(modifiers[glyphIndex].finished) modifiers[glyphIndex] = null;
		}

		for(Sprite spr: glyphs)
		{
			if(spr != null) spr.draw(gl, secondsElapsed);
		}
	}
}
