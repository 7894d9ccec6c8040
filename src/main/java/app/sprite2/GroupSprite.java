/*
 * Holds up to 16 child sprites in fixed slots and passes position, rotation and scale changes on
 * to each filled slot. The group draws nothing itself. Each render pass number picks one slot to
 * update, so a child runs only when its slot's pass is issued. All loops use the shared childIndex
 * field as their counter.
 */
package app.sprite2;

import app.sprite.GameEngine;

import javax.microedition.khronos.opengles.GL10;

public class GroupSprite extends Sprite {
	
	/**
	 * A null slot is skipped by every loop and by update.
	 */
	public Sprite[] children;
	public float[] childOffsetX;
	public float[] childOffsetY;

	public int childIndex;
	public float savedX, savedY;
	
	public GroupSprite () {
		
		this.children = new Sprite [16];
		this.childOffsetX = new float [16];
		this.childOffsetY = new float [16];
	}
	
	@Override
	public void update (GL10 gl, float delta, int pass) {
		
		super.update (gl, delta, pass);
		
		if (!this.visible) {
			return;
		}
		
		// the pass number selects which child is drawn
		if (pass < 0 || pass >= 16) {
			return;
		}
		
		if (this.children[pass] == null) {
			return;
		}
		
		// The child always gets pass 0, the only pass on which Sprite.update runs tweens and the
		// drawing subclasses draw, so a child in slot 3 runs only when the group receives pass 3.
		this.children[pass].update (gl, delta, 0);
	}
	
	@Override
	public void setPosition (float x, float y) {
		
		this.positionX = x;
		this.positionY = y;
		
		this.updateVertices();

		// Example: a child offset (5, 3) in a group moved to (100, 50) goes to (105, 53).
		for (this.childIndex = 0; this.childIndex < 16; this.childIndex++) {
			
			if (this.children[this.childIndex] != null) {
				
				// Each child's position is its offset added to the group position.
				this.children[this.childIndex].setPosition(this.childOffsetX[this.childIndex] + x, this.childOffsetY[this.childIndex] + y);
			}
		}
	}
	
	@Override
	public void rotateBy (float angle) {
		
		this.rotation = GameEngine.modulo (this.rotation + angle, 360);
		
		for (this.childIndex = 0; this.childIndex < 16; this.childIndex++) {
			
			if (this.children[this.childIndex] != null) {
				
				this.children[this.childIndex].rotateBy (angle);
			}
		}
	}
	
	@Override
	public void setRotation (float angle) {
		
		super.setRotation (angle);

		for (this.childIndex = 0; this.childIndex < 16; this.childIndex++) {
			
			if (this.children[this.childIndex] != null) {
				
				this.children[this.childIndex].setRotation (angle);
			}
		}
	}
	
	@Override
	public void setScale (float x, float y) {
		
		super.setScale (x, y);

		for (this.childIndex = 0; this.childIndex < 16; this.childIndex++) {
			
			if (this.children[this.childIndex] != null) {
				
				// Each child's world point (position plus scaled origin) is read before its scale
				// changes and put back after, so the child grows in place around its own origin.
				this.savedX = this.children[this.childIndex].getWorldX();
				this.savedY = this.children[this.childIndex].getWorldY();
				
				this.children[this.childIndex].setScale(x, y);
				this.children[this.childIndex].setWorldPosition(this.savedX, this.savedY);
			}
		}
	}
	
	@Override
	public int getType () {
		return 1;
	}
}
