/*
 * Wraps a typed object in a Value of kind 1009, where type2 picks what value holds: codes 8 to 12
 * are ArrayList, HashMap, LinkedList, SparseArray and Stack collections of Value, 15 a Sprite, and
 * 2, 13 and 16 a Bitmap, Tileset and BitmapFont. appendTo writes the object as tab-separated
 * tokens headed by 1009, format version 2 and type2, and accept reads that layout back, building
 * each nested element with Value.create from its peeked kind and letting it read itself. reset
 * recursively empties collections and recycles bitmaps, while resolve returns a copy whose
 * collections are rebuilt element by element.
 */
package app.basic.runtime;

import android.graphics.Bitmap;
import android.util.SparseArray;

import app.sprite.BitmapFont;
import app.sprite.Sprite;
import app.sprite.Tileset;

import com.velritix.basiccore.Run;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

/**
 * The base is always built as kind 1009; the subtype lives in type2, which accept overwrites from
 * the stream.
 */
public class TaggedValue extends Value
{
	/**
	 * Decides which cast every method applies to value, so value must hold the class matching this
	 * code.
	 */
	public int type2;
	/**
	 * Null stands for an empty slot; for collection codes the elements are Value instances and may
	 * themselves be null.
	 */
	public Object value;
	
	public TaggedValue(int type)
	{
		super(1009, false);
		this.type2 = type;
		this.value = null;
	}
	
	public TaggedValue(int type, Object value)
	{
		super(1009, false);
		this.type2 = type;
		this.value = value;
	}
	
	public int getType()
	{
		return this.type2;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public StringBuilder appendTo(StringBuilder sb)
	{
		// The tab goes in only when something precedes, so a top-level value starts with no
		// separator while a nested one is split from its parent's tokens.
		if (sb.length() > 0)
			sb.append('\t');
		// The header is three tokens: kind 1009, format version 2 (accept URL-decodes hash keys
		// only when the version is above 1), and the subtype.
		SaveBuffer.appendInt(sb, 1009);
		sb.append('\t');
		SaveBuffer.appendInt(sb, 2);
		sb.append('\t');
		SaveBuffer.appendInt(sb, this.type2);
		// A null payload ends in an empty token after the subtype, which accept detects with atEnd
		// and reads back as null.
		if (this.value == null) {
			sb.append('\t');
			return sb;
		}
		// Collections write a count, then each element in order; a null element becomes an empty
		// token so the count still matches on load, e.g. a list of one nested value and one null
		// gives 1009, 2, 8, 2, the nested tokens, then an empty token.
		if (this.type2 == 8) {
			ArrayList<Value> a = (ArrayList<Value>)this.value;
			int n = a.size();
			sb.append('\t');
			SaveBuffer.appendInt(sb, n);
			for (int i = 0; i < n; ++i) {
				Value v = a.get(i);
				if (v == null)
					sb.append('\t');
				else
					sb = v.appendTo(sb);
			}
		}
		else if (this.type2 == 9) {
			HashMap<String, Value> h = (HashMap<String, Value>)this.value;
			int n = h.size();
			sb.append('\t');
			SaveBuffer.appendInt(sb, n);
			if (n > 0) {
				String[] keys;
				try {
					keys = h.keySet().toArray(new String[n]);
					// Sorting makes the output order follow the keys rather than HashMap iteration
					// order.
					Arrays.sort(keys, 0, keys.length, String.CASE_INSENSITIVE_ORDER);
				}
				catch (Exception e) {
					Run.setError(ErrorCode.ERR_SAVECODEFORMATERROR, e.getMessage());
					return sb;
				}
				catch (Error e) {
					Run.setError(ErrorCode.ERR_OUTOFMEMORY, e.getMessage());
					return sb;
				}
				for (int i = 0; i < n; ++i) {
					sb.append('\t');
					String strKey;
					try {
						// URL-encoding as UTF-8 keeps a tab inside a key from splitting the token;
						// accept decodes keys for version 2 and above.
						strKey = URLEncoder.encode(keys[i], "utf-8");
					}
					catch (Exception e) {
						Run.setError(ErrorCode.ERR_SAVECODEFORMATERROR, e.getMessage());
						break;
					}
					sb.append(strKey);
					Value v = h.get(keys[i]);
					if (v == null)
						sb.append('\t');
					else
						v.appendTo(sb);
				}
			}
		}
		else if (this.type2 == 11) {
			SparseArray<Value> a = (SparseArray<Value>)this.value;
			int n = a.size();
			sb.append('\t');
			SaveBuffer.appendInt(sb, n);
			// Each sparse entry is its integer key followed by its value, in the SparseArray's
			// index order.
			for (int i = 0; i < n; ++i) {
				sb.append('\t');
				SaveBuffer.appendInt(sb, a.keyAt(i));
				Value v = a.valueAt(i);
				if (v == null)
					sb.append('\t');
				else
					sb = v.appendTo(sb);
			}
		}
		else if (this.type2 == 10) {
			LinkedList<Value> l = (LinkedList<Value>)this.value;
			// Works on a clone because remove() drains the list, leaving the live list intact.
			l = (LinkedList<Value>)l.clone();
			sb.append('\t');
			SaveBuffer.appendInt(sb, l.size());
			while (l.size() > 0) {
				Value v = l.remove();
				if (v == null)
					sb.append('\t');
				else
					sb = v.appendTo(sb);
			}
		}
		else if (this.type2 == 12) {
			Stack<Value> s = (Stack<Value>)this.value;
			int n = s.size();
			sb.append('\t');
			SaveBuffer.appendInt(sb, n);
			// toArray lists the stack bottom to top and accept pushes in that order, so the top
			// stays on top after a round trip.
			Value[] vv = s.toArray(new Value[n]);
			for (int i = 0; i < n; ++i) {
				if (vv[i] == null)
					sb.append('\t');
				else
					sb = vv[i].appendTo(sb);
			}
		}
		else if (this.type2 == 15) {
			Sprite spr = (Sprite)this.value;
			// The Sprite appends its own fields after the header; accept reads them back in the
			// type-15 branch.
			sb = spr.serialize(sb);
		}
		else
			Run.setError(ErrorCode.ERR_SAVECODEOBJECT, null);
		return sb;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void reset()
	{
		// Each collection resets its elements first so nested collections and bitmaps are released
		// too, then is cleared; container codes expect a non-null value here.
		if (this.type2 == 8) {
			ArrayList<Value> a = (ArrayList<Value>)this.value;
			int n = a.size();
			for (int i = 0; i < n; ++i) {
				Value v = a.get(i);
				if (v != null)
					v.reset();
			}
			a.clear();
		}
		else if (this.type2 == 9) {
			HashMap<String, Value> h = (HashMap<String, Value>)this.value;
			int n = h.size();
			String[] keys = h.keySet().toArray(new String[n]);
			for (int i = 0; i < n; ++i) {
				Value v = h.get(keys[i]);
				if (v != null)
					v.reset();
			}
			h.clear();
		}
		else if (this.type2 == 11) {
			SparseArray<Value> a = (SparseArray<Value>)this.value;
			int n = a.size();
			for (int i = 0; i < n; ++i) {
				Value v = a.valueAt(i);
				if (v != null)
					v.reset();
			}
			a.clear();
		}
		else if (this.type2 == 10) {
			LinkedList<Value> l = (LinkedList<Value>)this.value;
			while (l.size() > 0) {
				Value v = l.remove();
				if (v != null)
					v.reset();
			}
			l.clear();
		}
		else if (this.type2 == 12) {
			Stack<Value> s = (Stack<Value>)this.value;
			int n = s.size();
			Value[] vv = s.toArray(new Value[n]);
			for (int i = 0; i < n; ++i)
				if (vv[i] != null)
					vv[i].reset();
			s.clear();
		}
		else if (this.type2 == 2) {
			// Bitmap-backed codes 2, 13 and 16 release their pixel memory through the recycle
			// calls, so the object must not be drawn afterwards.
			Bitmap b = (Bitmap)this.value;
			if (b != null)
				b.recycle();
		}
		else if (this.type2 == 13) {
			Tileset t = (Tileset)this.value;
			if (t != null)
				t.recycleBitmap();
		}
		else if (this.type2 == 16) {
			BitmapFont f = (BitmapFont)this.value;
			if (f != null)
				f.recycleBitmap();
		}
		// Every code ends with no payload, so a reset value serializes as an empty slot.
		this.value = null;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void accept(SaveBuffer serializer)
	{
		// An empty token in place of the whole value means null; the token is consumed so the next
		// read starts at the following one.
		if (serializer.atEnd()) {
			this.value = null;
			serializer.readToken();
			return;
		}
		// On a kind other than 1009 the run error is set and value is left as it was.
		if (serializer.readInt() != 1009) {
			Run.setError(ErrorCode.ERR_LOADCODEERROR_OBJ, null);
			return;
		}
		// Version decides hash key handling below: above 1 keys are URL-decoded, version 1 keys
		// are taken raw.
		int version = serializer.readInt();
		this.type2 = serializer.readInt();
		
		if (serializer.atEnd()) {
			serializer.readToken();
			this.value = null;
			return;
		}
		
		// Only collection codes and 15 are rebuilt; any other code leaves value as it was and
		// reads nothing more.
		if (this.type2 == 8) {
			ArrayList<Value> a;
			int n = serializer.readInt();
			a = new ArrayList<Value>();
			for (int i = 0; i < n; ++i) {
				// A stop request ends the loop early; the partly filled collection is still stored
				// and the unread tokens stay in the buffer.
				if (Run.isStopRequested())
					break;
				if (serializer.atEnd()) {
					a.add(i, null);
					serializer.readToken();
					continue;
				}
				// peekInt reads the element's kind without consuming it, because the new element's
				// accept reads its own header, as this class does with the 1009 check.
				Value v = Value.create(serializer.peekInt());
				// A null from Value.create is reported as out of memory, and value keeps its
				// previous content.
				if (v == null) {
					Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
					return;
				}
				v.accept(serializer);
				a.add(i, v);
			}
			this.value = a;
		}
		else if (this.type2 == 9) {
			HashMap<String, Value> h;
			int n = serializer.readInt();
			String s = "";
			h = new HashMap<String, Value>();
			for (int i = 0; i < n; ++i) {
				if (Run.isStopRequested())
					break;
				if (version > 1) {
					try {
						s = URLDecoder.decode(serializer.readToken(), "UTF-8");
					} catch (Exception e) {
						Run.setError(ErrorCode.ERR_LOADCODEERROR_HASH_KEY, e.getMessage());
					} catch(Error e) {
						Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
					}
				}
				else {
					s = serializer.readToken();
				}
				if (serializer.atEnd()) {
					h.put(s, null);
					serializer.readToken();
					continue;
				}
				Value v = Value.create(serializer.peekInt());
				if (v == null) {
					Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
					return;
				}
				v.accept(serializer);
				h.put(s, v);
			}
			this.value = h;
		}
		else if (this.type2 == 11) {
			SparseArray<Value> a;
			int n = serializer.readInt();
			a = new SparseArray<Value>();
			for (int i = 0; i < n; ++i) {
				if (Run.isStopRequested())
					break;
				// The key token is read before the empty-slot check, matching appendTo, which
				// writes the key even for a null value.
				int key = serializer.readInt();
				if (serializer.atEnd()) {
					a.put(key, null);
					serializer.readToken();
					continue;
				}
				Value v = Value.create(serializer.peekInt());
				if (v == null) {
					Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
					return;
				}
				v.accept(serializer);
				a.put(key, v);
			}
			this.value = a;
		}
		else if (this.type2 == 10) {
			LinkedList<Value> l;
			int n = serializer.readInt();
			l = new LinkedList<Value>();
			for (int i = 0; i < n; ++i) {
				if (Run.isStopRequested())
					break;
				if (serializer.atEnd()) {
					l.add(null);
					serializer.readToken();
					continue;
				}
				Value v = Value.create(serializer.peekInt());
				if (v == null) {
					Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
					return;
				}
				v.accept(serializer);
				l.add(v);
			}
			this.value = l;
		}
		else if (this.type2 == 12) {
			Stack<Value> s;
			int n = serializer.readInt();
			s = new Stack<Value>();
			for (int i = 0; i < n; ++i) {
				if (Run.isStopRequested())
					break;
				if (serializer.atEnd()) {
					s.push(null);
					serializer.readToken();
					continue;
				}
				Value v = Value.create(serializer.peekInt());
				if (v == null) {
					Run.setError(ErrorCode.ERR_OUTOFMEMORY, null);
					return;
				}
				v.accept(serializer);
				s.push(v);
			}
			this.value = s;
		}
		else if (this.type2 == 15) {
			// The Sprite is built empty, then filled in the fixed token order of its serialized
			// form; a read added or moved here must match the writer position for position.
			Sprite spr = new Sprite(0f, 0f, 0f, 0f, null);
			spr.type = serializer.readInt();
			spr.posX = serializer.readFloat();
			spr.updateVertices();
			spr.posY = serializer.readFloat();
			spr.updateVertices();
			spr.width = serializer.readFloat();
			// Base width follows the width and the pivot is centred here, but the later read of
			// the pivot replaces this value.
			spr.baseWidth = spr.width;
			spr.pivotX = spr.width / 2;
			spr.setBaseHeight(serializer.readFloat());
			// The tileset is stored by name, URL-decoded and looked up in Tileset.tilesetCache; an
			// exception here is swallowed and the sprite keeps no tileset.
			try {
				String strTileset = serializer.readToken();
				strTileset = URLDecoder.decode(strTileset, "UTF-8");
				spr.setTileset(Tileset.tilesetCache.get(strTileset));
			}
			catch (Exception e) {
			}
			spr.setTileIndex(serializer.readInt());
			spr.pivotX = serializer.readFloat();
			spr.pivotY = serializer.readFloat();
			spr.setSizeScaleX(serializer.readFloat());
			spr.setSizeScaleY(serializer.readFloat());
			spr.velocityX = serializer.readFloat();
			spr.velocityY = serializer.readFloat();
			spr.accelerationX = serializer.readFloat();
			spr.accelerationY = serializer.readFloat();
			spr.setRotation(serializer.readFloat());
			spr.colorRed = serializer.readFloat();
			spr.colorGreen = serializer.readFloat();
			spr.colorBlue = serializer.readFloat();
			spr.colorAlpha = serializer.readFloat();
			spr.radius = serializer.readFloat();
			spr.collidable = serializer.readBoolean();
			spr.recoilable = serializer.readBoolean();
			spr.elastic = serializer.readBoolean();
			spr.alwaysCollide = serializer.readBoolean();
			spr.recoils = serializer.readBoolean();
			spr.selected = serializer.readBoolean();
			spr.overlayScale = serializer.readFloat();
			spr.scaleFactor = serializer.readFloat();
			spr.setMaxDuration(serializer.readLong());
			spr.setCurrentDuration(serializer.readLong());
			spr.setMaxSecondaryDuration(serializer.readLong());
			spr.setSecondaryDuration(serializer.readLong());
			spr.dying = serializer.readBoolean();
			spr.immortal = serializer.readBoolean();
			spr.pendingReset = serializer.readBoolean();
			spr.animStart = serializer.readInt();
			spr.animEnd = serializer.readInt();
			spr.animSpeed = serializer.readInt();
			spr.scaleX = serializer.readFloat();
			spr.priority = serializer.readInt();
			spr.timestamp = serializer.readLong();
			spr.interactive = serializer.readBoolean();
			spr.extraData = serializer.readIntArray();
			spr.extraInt1 = serializer.readInt();
			spr.extraInt2 = serializer.readInt();

			spr.stunEndTime    = serializer.readLong();
			spr.effectDuration = serializer.readLong();
			spr.effectEnd      = serializer.readLong();
			spr.effectDuration2= serializer.readLong();
			spr.angleA         = serializer.readFloat();
			spr.angleB         = serializer.readFloat();
			spr.hitCount       = serializer.readInt();
			spr.spinning       = serializer.readBoolean();
			spr.turnTarget     = serializer.readFloat();
			spr.turnRate       = serializer.readFloat();
			spr.turning        = serializer.readBoolean();
			spr.paused         = serializer.readBoolean();
			spr.knockX         = serializer.readFloat();
			spr.knockY         = serializer.readFloat();
			spr.stretchX       = serializer.readFloat();
			spr.stretchY       = serializer.readFloat();
			spr.wobbleX        = serializer.readFloat();
			spr.wobbleY        = serializer.readFloat();
			spr.spinX          = serializer.readFloat();
			spr.spinY          = serializer.readFloat();
			spr.knockedBack    = serializer.readBoolean();
			spr.pulseX         = serializer.readFloat();
			spr.pulseY         = serializer.readFloat();
			spr.bounceVelY     = serializer.readFloat();
			spr.bounceVelX     = serializer.readFloat();
			spr.glowing        = serializer.readBoolean();
			spr.targetX        = serializer.readFloat();
			spr.targetY        = serializer.readFloat();
			spr.moveEnd        = serializer.readLong();
			spr.moving         = serializer.readBoolean();
			spr.dragX          = serializer.readFloat();
			spr.dragY          = serializer.readFloat();
			spr.accelX         = serializer.readFloat();
			spr.accelY         = serializer.readFloat();
			spr.velocityX      = serializer.readFloat();
			spr.velocityY      = serializer.readFloat();
			spr.group          = serializer.readInt();
			spr.locked         = serializer.readBoolean();

			// optional trailing property map, flagged, stored as a tagged hash map
			if (serializer.readBoolean()) {
				// accept reads the nested header itself, so the tokens after the flag must start
				// with 1009 like any top-level value.
				TaggedValue v = new TaggedValue(9, null);
				v.accept(serializer);
				spr.properties = (HashMap<String, Value>)v.value;
			}

			this.value = spr;
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Value resolve()
	{
		// The copy starts out sharing value, which is the final result for a null payload and for
		// non-collection codes such as Sprite or Bitmap, where the same object is shared.
		TaggedValue t = new TaggedValue(this.type2, this.value);
		
		if (this.value == null)
			return t;
		
		// Collections are rebuilt with each element's own resolve, so nested collections are
		// copied too and nulls keep their positions.
		if (this.type2 == 8) {
			ArrayList<Value> oldarray = (ArrayList<Value>)this.value;
			ArrayList<Value> newarray = new ArrayList<Value>();
			int size = oldarray.size();
			for (int i = 0; i < size; ++i) {
				Value v = oldarray.get(i);
				if (v == null)
					newarray.add(i, null);
				else
					newarray.add(i, v.resolve());
			}
			t.value = newarray;
		}
		else if (this.type2 == 9) {
			HashMap<String, Value> oldhash = (HashMap<String, Value>)this.value;
			HashMap<String, Value> newhash = new HashMap <String, Value>();
			int size = oldhash.size();
			String[] keys = oldhash.keySet().toArray(new String[size]);
			for (int i = 0; i < size; ++i) {
				Value v = oldhash.get(keys[i]);
				if (v == null)
					newhash.put(keys[i], null);
				else
					newhash.put(keys[i], v.resolve());
			}
			t.value = newhash;
		}
		else if (this.type2 == 11) {
			SparseArray<Value> oldarray = (SparseArray<Value>)this.value;
			SparseArray<Value> newarray = new SparseArray<Value>();
			int size = oldarray.size();
			for (int i = 0; i < size; ++i) {
				Value v = oldarray.valueAt(i);
				if (v == null)
					newarray.put(oldarray.keyAt(i), null);
				else
					newarray.put(oldarray.keyAt(i), v.resolve());
			}
			t.value = newarray;
		}
		else if (this.type2 == 10) {
			LinkedList<Value> oldlist = (LinkedList<Value>)this.value;
			// Cloned so remove() can walk the elements without draining the original list.
			oldlist = (LinkedList<Value>)oldlist.clone();
			LinkedList<Value> newlist = new LinkedList<Value>();
			while (oldlist.size() > 0) {
				Value v = oldlist.remove();
				if (v == null)
					newlist.add(null);
				else
					newlist.add(v.resolve());
			}
			t.value = newlist;
		}
		else if (this.type2 == 12) {
			Stack<Value> oldstack = (Stack<Value>)this.value;
			int n = oldstack.size();
			// Pushing the bottom-to-top array in order gives the copy the same top element.
			Value[] vv = oldstack.toArray(new Value[n]);
			Stack<Value> newstack = new Stack<Value>();
			for (int i = 0; i < n; ++i) {
				if (vv[i] == null)
					newstack.push(null);
				else
					newstack.push(vv[i].resolve());
			}
			t.value = newstack;
		}
		else
			t.value = this.value;
		return t;
	}
}
