/*
 * Advances and draws a fixed-slot world of sprites, text layers and effect objects, one frame at a
 * time. update walks the 500 body slots and, for each active sprite, applies in order: attraction
 * toward the nearest of Sprite.tempSprites, timed effect expiry, rotation, colour and scale
 * easing, timed moves, anchoring or velocity integration, per-sprite and global boundary handling,
 * frame animation, and up to ten modifiers. Progress is reported through
 * GameEngine.getInstance().updater, and each report is skipped when that updater is null. draw
 * then frees removed bodies, draws the rest, and updates or drops text layers. Several static
 * Sprite fields hold state that every sprite shares: the attraction scratch values and the grid
 * bounds.
 */
package app.sprite;

import javax.microedition.khronos.opengles.GL10;

public class PhysicsWorld {
	/**
	 * Body slots; a null entry is a free slot, and a slot is freed by draw or removeBody.
	 */
	public Sprite[] bodies = new Sprite[500];
	public ZeroBounds[] effects = new ZeroBounds[10];
	/**
	 * Text layers drawn after the bodies; a layer whose hidden flag is set loses its slot on the
	 * next draw.
	 */
	public TextLabel[] layers = new TextLabel[100];
	/**
	 * The loop index of update over the body slots, so it reads 500 after every full pass rather
	 * than a count of live bodies.
	 */
	public int bodyCount = 0;
	public int effectCount = 0;
	public int sensorCount = 0;
	/**
	 * The loop index of draw, shared by its body, effect and layer passes; it is left at 100 after
	 * a draw completes.
	 */
	public int layerCount = 0;
	/** Slot search position of GameEngine.addSprite. */
	public int slotCursor = 0;

	/**
	 * delta is the frame time and scales every rate below. For a single sprite the steps run in a
	 * fixed order, so later steps see the position, rotation and velocity the earlier steps
	 * produced in the same frame.
	 */
	public void update(float delta) {
		for (bodyCount = 0; bodyCount < 500; bodyCount++) {
			if (bodies[bodyCount] == null) {
				continue;
			}

			Sprite sprite = bodies[bodyCount];
			// An inactive sprite keeps its slot but skips all other steps; its overlay, if any, is
			// hidden, flagged through markRemoved and released exactly once, since the reference
			// is set to null.
			if (!sprite.isActive()) {
				if (sprite.overlay != null) {
					sprite.recoils = false;
					sprite.selected = false;
					sprite.overlayShown = false;
					sprite.overlay.visible = false;
					sprite.overlay.markRemoved();
					sprite.overlay = null;
				}
				continue;
			}

			// Attraction applies only to collidable, unflagged sprites whose wasActive flag is
			// false.
			if (!sprite.flagged && sprite.collidable) {
				if (!sprite.wasActive) {
					Sprite closest = null;

					// Picks the nearest non-null entry among the four temp sprites; the comparison
					// is strict, so on equal distance the earlier index wins.
					for (int i = 0; i < 4; i++) {
						if (Sprite.tempSprites[i] != null) {
							float distance = Sprite.tempSprites[i].distanceTo(sprite);
							if (closest == null) {
								closest = Sprite.tempSprites[i];
							} else if (closest.distanceTo(sprite) > distance) {
								closest = Sprite.tempSprites[i];
							}
						}
					}

					// Gravity-like pull towards the chosen attractor
					Sprite.sharedSprite = closest;
					// The pull is 6.673 times the attractor's scaleFactor over the squared
					// distance, times delta, split along the unit vector toward the attractor. For
					// example, distance 2, scaleFactor 4 and delta 0.5 give 6.673*4/4*0.5 =
					// 3.3365; an attractor 2 units along +x then adds 3.3365 to velocityX and 0 to
					// velocityY. The static bounds fields are overwritten with these values for
					// every sprite pulled.
					if (Sprite.sharedSprite != null && Sprite.sharedSprite != sprite && Sprite.sharedSprite.isActive()) {
						Sprite.boundsMinX = sprite.distanceTo(Sprite.sharedSprite);
						Sprite.boundsMaxX = 6.673f * Sprite.sharedSprite.scaleFactor / (Sprite.boundsMinX * Sprite.boundsMinX) * delta;
						Sprite.boundsMinY = Sprite.boundsMaxX * (Sprite.sharedSprite.getCenterX() - sprite.getCenterX()) / Sprite.boundsMinX;
						Sprite.boundsMaxY = Sprite.boundsMaxX * (Sprite.sharedSprite.getCenterY() - sprite.getCenterY()) / Sprite.boundsMinX;
						sprite.velocityX += Sprite.boundsMinY;
						sprite.velocityY += Sprite.boundsMaxY;
					}
				}
			}

			// Each effect is cleared before its report, so a listener sees the sprite already
			// without it; the primary effect reports code 1 and the secondary reports code 2.
			if (sprite.hasEffect() && sprite.isExpired()) {
				sprite.clearEffect();
				if (GameEngine.getInstance().updater != null) {
					GameEngine.getInstance().updater.notifyEvent(sprite, sprite.onDeathListener, 1);
				}
			}

			if (sprite.hasSecondaryEffect() && sprite.isSecondaryExpired()) {
				sprite.clearSecondaryEffect();
				if (GameEngine.getInstance().updater != null) {
					GameEngine.getInstance().updater.notifyEvent(sprite, sprite.onDeathListener, 2);
				}
			}

			// Spinning turns by angleA*delta each frame and adds the absolute turn to angleB. For
			// example, angleA 90 and delta 0.5 give 45, so angleB 330 becomes 375 and wraps to 15,
			// counting one full turn.
			if (sprite.spinning) {
				sprite.angleOffset = sprite.angleA * delta;
				sprite.angleB += Math.abs(sprite.angleOffset);
				// Only one 360 is subtracted per frame. A positive hitCount counts down the
				// remaining turns and ends the spin with code 6 when it reaches 0; a hitCount of 0
				// or less never changes, so the spin continues.
				if (sprite.angleB >= 360.0f) {
					sprite.angleB -= 360.0f;
					if (sprite.hitCount > 0) {
						sprite.hitCount -= 1;
						if (sprite.hitCount < 1) {
							sprite.clearSpin();
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEvent(sprite, sprite.onDeathListener, 6);
							}
						}
					}

					// Code 5 reports each completed turn, but only while the spin is still
					// running, so the last counted turn reports 6 and not 5.
					if (sprite.spinning && GameEngine.getInstance().updater != null) {
						GameEngine.getInstance().updater.notifyEvent(sprite, sprite.onDeathListener, 5);
					}
				}

				// The step is applied even in the frame the spin was cleared.
				sprite.setAngle(sprite.angleOffset);
			} else if (sprite.turning) {
				// The sign of turnRate decides the turn direction. When the remaining gap to
				// turnTarget is smaller than one step, the rotation snaps exactly to the target
				// instead of overshooting, the turn is cleared, and code 7 is reported.
				sprite.angleOffset = sprite.turnRate * delta;
				if (Math.abs(GameEngine.angleDifference(sprite.turnTarget, sprite.rotation)) < Math.abs(sprite.angleOffset)) {
					sprite.setRotation(sprite.turnTarget);
					sprite.clearTurn();
					if (GameEngine.getInstance().updater != null) {
						GameEngine.getInstance().updater.notifyEvent(sprite, sprite.onDeathListener, 7);
					}
				} else {
					sprite.setAngle(sprite.angleOffset);
				}
			} else if (sprite.paused && !sprite.isAtTarget()) {
				// A paused sprite that is not at its target turns its rotation toward
				// currentAngle() at abs(angleA*delta) per frame, signed by the gap, and snaps when
				// the gap is smaller than one step; no event is sent.
				sprite.wobbleAmount = sprite.currentAngle();
				if (sprite.rotation != sprite.wobbleAmount) {
					sprite.swayAmount = GameEngine.angleDifference(sprite.rotation, sprite.wobbleAmount);
					sprite.angleOffset = Math.abs(sprite.angleA * delta);
					sprite.angleOffset *= Math.signum(sprite.swayAmount);
					if (Math.abs(sprite.swayAmount) < Math.abs(sprite.angleOffset)) {
						sprite.setRotation(sprite.wobbleAmount);
					} else {
						sprite.setAngle(sprite.angleOffset);
					}
				}
			}

			// Knockback eases four colour channels toward their targets, each at its own rate per
			// second: red toward knockX at knockY, green toward stretchX at stretchY, blue toward
			// wobbleX at wobbleY, and alpha toward spinX at spinY.
			if (sprite.knockedBack) {
				sprite.angleOffset = Math.abs(sprite.knockY * delta);
				// Each channel is clamped at its target and its rate is then zeroed. For example,
				// red 0.2, target 1.0, rate 2 and delta 0.5 give a step of 1.0; the next value 1.2
				// passes 1.0, so red becomes 1.0 and knockY becomes 0.
				if (sprite.colorRed < sprite.knockX) {
					float next = sprite.colorRed + sprite.angleOffset;
					if (next > sprite.knockX) {
						sprite.colorRed = sprite.knockX;
						sprite.knockY = 0.0f;
					} else {
						sprite.colorRed = next;
					}
				} else if (sprite.colorRed > sprite.knockX) {
					float next = sprite.colorRed - sprite.angleOffset;
					if (next < sprite.knockX) {
						sprite.colorRed = sprite.knockX;
						sprite.knockY = 0.0f;
					} else {
						sprite.colorRed = next;
					}
				}

				sprite.angleOffset = Math.abs(sprite.stretchY * delta);
				if (sprite.colorGreen < sprite.stretchX) {
					float next = sprite.colorGreen + sprite.angleOffset;
					if (next > sprite.stretchX) {
						sprite.colorGreen = sprite.stretchX;
						sprite.stretchY = 0.0f;
					} else {
						sprite.colorGreen = next;
					}
				} else if (sprite.colorGreen > sprite.stretchX) {
					float next = sprite.colorGreen - sprite.angleOffset;
					if (next < sprite.stretchX) {
						sprite.colorGreen = sprite.stretchX;
						sprite.stretchY = 0.0f;
					} else {
						sprite.colorGreen = next;
					}
				}

				sprite.angleOffset = Math.abs(sprite.wobbleY * delta);
				if (sprite.colorBlue < sprite.wobbleX) {
					float next = sprite.colorBlue + sprite.angleOffset;
					if (next > sprite.wobbleX) {
						sprite.colorBlue = sprite.wobbleX;
						sprite.wobbleY = 0.0f;
					} else {
						sprite.colorBlue = next;
					}
				} else if (sprite.colorBlue > sprite.wobbleX) {
					float next = sprite.colorBlue - sprite.angleOffset;
					if (next < sprite.wobbleX) {
						sprite.colorBlue = sprite.wobbleX;
						sprite.wobbleY = 0.0f;
					} else {
						sprite.colorBlue = next;
					}
				}

				sprite.angleOffset = Math.abs(sprite.spinY * delta);
				if (sprite.colorAlpha < sprite.spinX) {
					float next = sprite.colorAlpha + sprite.angleOffset;
					if (next > sprite.spinX) {
						sprite.colorAlpha = sprite.spinX;
						sprite.spinY = 0.0f;
					} else {
						sprite.colorAlpha = next;
					}
				} else if (sprite.colorAlpha > sprite.spinX) {
					float next = sprite.colorAlpha - sprite.angleOffset;
					if (next < sprite.spinX) {
						sprite.colorAlpha = sprite.spinX;
						sprite.spinY = 0.0f;
					} else {
						sprite.colorAlpha = next;
					}
				}

				// Completion is detected through the zeroed rates, not the colours. A channel that
				// already equals its target is never clamped, so its rate stays as set, and code 3
				// waits until every rate is zero.
				if (sprite.knockY == 0.0f && sprite.stretchY == 0.0f && sprite.wobbleY == 0.0f && sprite.spinY == 0.0f) {
					sprite.clearKnockback();
					if (GameEngine.getInstance().updater != null) {
						GameEngine.getInstance().updater.notifyEvent(sprite, sprite.onDeathListener, 3);
					}
				}
			}

			// Glowing eases the X and Y size scales toward pulseX and pulseY through the setters,
			// at the absolute bounceVelX and bounceVelY rates per second.
			if (sprite.glowing) {
				sprite.angleOffset = Math.abs(sprite.bounceVelX * delta);
				if (sprite.sizeScaleX < sprite.pulseX) {
					float next = sprite.sizeScaleX + sprite.angleOffset;
					if (next > sprite.pulseX) {
						sprite.setSizeScaleX(sprite.pulseX);
					} else {
						sprite.setSizeScaleX(next);
					}
				} else if (sprite.sizeScaleX > sprite.pulseX) {
					float next = sprite.sizeScaleX - sprite.angleOffset;
					if (next < sprite.pulseX) {
						sprite.setSizeScaleX(sprite.pulseX);
					} else {
						sprite.setSizeScaleX(next);
					}
				}

				sprite.angleOffset = Math.abs(sprite.bounceVelY * delta);
				if (sprite.sizeScaleY < sprite.pulseY) {
					float next = sprite.sizeScaleY + sprite.angleOffset;
					if (next > sprite.pulseY) {
						sprite.setSizeScaleY(sprite.pulseY);
					} else {
						sprite.setSizeScaleY(next);
					}
				} else if (sprite.sizeScaleY > sprite.pulseY) {
					float next = sprite.sizeScaleY - sprite.angleOffset;
					if (next < sprite.pulseY) {
						sprite.setSizeScaleY(sprite.pulseY);
					} else {
						sprite.setSizeScaleY(next);
					}
				}

				// Exact float equality holds here because the clamps above assign the target
				// values themselves; code 4 is reported once, since glowing is then cleared.
				if (sprite.sizeScaleX == sprite.pulseX && sprite.sizeScaleY == sprite.pulseY) {
					sprite.glowing = false;
					if (GameEngine.getInstance().updater != null) {
						GameEngine.getInstance().updater.notifyEvent(sprite, sprite.onDeathListener, 4);
					}
				}
			}

			// A timed move ends only once elapsed time has passed moveEnd. The sprite is stopped
			// and placed exactly on its target, the target is reset to 0,0, and code 8 is
			// reported.
			if (sprite.moving && GameEngine.elapsedSinceStart() > sprite.moveEnd) {
				sprite.stopMotion();
				sprite.setPosition(sprite.targetX, sprite.targetY);
				sprite.targetX = 0.0f;
				sprite.targetY = 0.0f;
				sprite.moving = false;
				if (GameEngine.getInstance().updater != null) {
					GameEngine.getInstance().updater.notifyEvent(sprite, sprite.onDeathListener, 8);
				}
			}

			// An anchored sprite copies the anchor's centre each frame, and its rotation as well
			// when anchorLocked is set; its own velocity and acceleration are not integrated.
			if (sprite.anchor != null) {
				if (sprite.anchorLocked) {
					sprite.setRotation(sprite.anchor.rotation);
				}

				sprite.setPosition(sprite.anchor.getCenterX(), sprite.anchor.getCenterY());
			} else {
				// Velocity is updated before position, so this frame's acceleration already moves
				// the sprite this frame.
				if (!sprite.isAtTarget()) {
					sprite.velocityX += sprite.accelerationX * delta;
					sprite.velocityY += sprite.accelerationY * delta;
					sprite.posX += sprite.velocityX * delta;
					sprite.posY += sprite.velocityY * delta;
					// The speed cap has hysteresis: onDestroy runs once when the speed first
					// exceeds maxSpeed, and capped re-arms only after the speed drops below 99% of
					// it. With maxSpeed 100, speeds between 99 and 100 leave the latch set.
					if (sprite.capSpeed) {
						if (sprite.getSpeed() > sprite.maxSpeed) {
							sprite.clampVelocity(sprite.currentAngle(), sprite.maxSpeed);
							if (!sprite.capped) {
								sprite.capped = true;
								sprite.onDestroy();
							}
						} else if (sprite.getSpeed() < sprite.maxSpeed * 0.99f) {
							sprite.capped = false;
						}
					}
				}

				// Vertices are rebuilt even for a sprite at its target, so a position set
				// elsewhere is still reflected.
				sprite.updateVertices();
			}

			// Per-sprite bounds: accelX is the minimum x and accelY the maximum x of the centre;
			// dragY is the minimum y and dragX the maximum y. Edge reports use codes 4, 6, 5 and 7
			// for those four sides in that order.
			if (sprite.locked) {
				// group selects the response. 1 only reports; 2 wraps to the opposite side; 3
				// bounces; 4 stops and clamps; 0 reports once per exit. Any other value does
				// nothing.
				switch (sprite.group) {
					case 1:
						if (sprite.getCenterX() < sprite.accelX) {
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 4);
							}
						} else if (sprite.getCenterX() > sprite.accelY) {
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 6);
							}
						} else if (sprite.getCenterY() < sprite.dragY) {
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 5);
							}
						} else if (sprite.getCenterY() > sprite.dragX) {
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 7);
							}
						}
						break;
					// Wrapping tests all four sides independently, so a corner exit can wrap both
					// axes in one frame. Moving to the opposite bound lands exactly on it, so the
					// opposite test, a strict comparison, does not fire again.
					case 2:
						if (sprite.getCenterX() < sprite.accelX) {
							sprite.setCenter(sprite.accelY, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 4);
							}
						}

						if (sprite.getCenterX() > sprite.accelY) {
							sprite.setCenter(sprite.accelX, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 6);
							}
						}

						if (sprite.getCenterY() < sprite.dragY) {
							sprite.setCenter(sprite.getCenterX(), sprite.dragX);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 5);
							}
						}

						if (sprite.getCenterY() > sprite.dragX) {
							sprite.setCenter(sprite.getCenterX(), sprite.dragY);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 7);
							}
						}
						break;
					// Bouncing negates both velocity and acceleration on the crossed axis and
					// clamps the centre to that edge; the else-if chain handles one side per
					// frame, x before y.
					case 3:
						if (sprite.getCenterX() < sprite.accelX) {
							sprite.velocityX = -sprite.velocityX;
							sprite.accelerationX = -sprite.accelerationX;
							sprite.setCenter(sprite.accelX, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 4);
							}
						} else if (sprite.getCenterX() > sprite.accelY) {
							sprite.velocityX = -sprite.velocityX;
							sprite.accelerationX = -sprite.accelerationX;
							sprite.setCenter(sprite.accelY, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 6);
							}
						} else if (sprite.getCenterY() < sprite.dragY) {
							sprite.velocityY = -sprite.velocityY;
							sprite.accelerationY = -sprite.accelerationY;
							sprite.setCenter(sprite.getCenterX(), sprite.dragY);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 5);
							}
						} else if (sprite.getCenterY() > sprite.dragX) {
							sprite.velocityY = -sprite.velocityY;
							sprite.accelerationY = -sprite.accelerationY;
							sprite.setCenter(sprite.getCenterX(), sprite.dragX);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 7);
							}
						}
						break;
					// A wall stop clears motion through stopMotion and clamps to the first crossed
					// side only.
					case 4:
						if (sprite.getCenterX() < sprite.accelX) {
							sprite.stopMotion();
							sprite.setCenter(sprite.accelX, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 4);
							}
						} else if (sprite.getCenterX() > sprite.accelY) {
							sprite.stopMotion();
							sprite.setCenter(sprite.accelY, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 6);
							}
						} else if (sprite.getCenterY() < sprite.dragY) {
							sprite.stopMotion();
							sprite.setCenter(sprite.getCenterX(), sprite.dragY);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 5);
							}
						} else if (sprite.getCenterY() > sprite.dragX) {
							sprite.stopMotion();
							sprite.setCenter(sprite.getCenterX(), sprite.dragX);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 7);
							}
						}
						break;
					// hasTrail latches the outside state, so a report is sent only on the frame
					// the centre leaves the bounds; returning inside clears the latch for the next
					// exit.
					case 0:
						if (sprite.getCenterX() < sprite.accelX) {
							if (!sprite.hasTrail && GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 4);
							}

							sprite.hasTrail = true;
						} else if (sprite.getCenterX() > sprite.accelY) {
							if (!sprite.hasTrail && GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 6);
							}

							sprite.hasTrail = true;
						} else if (sprite.getCenterY() < sprite.dragY) {
							if (!sprite.hasTrail && GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 5);
							}

							sprite.hasTrail = true;
						} else if (sprite.getCenterY() > sprite.dragX) {
							if (!sprite.hasTrail && GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 7);
							}

							sprite.hasTrail = true;
						} else {
							sprite.hasTrail = false;
						}
						break;
				}
			}

			// The same five responses run against the global grid bounds in the static Sprite
			// fields, chosen by Sprite.gridLayerCount for every sprite; the codes are 0, 2, 1 and
			// 3 for minimum x, maximum x, minimum y and maximum y.
			if (Sprite.gridReady) {
				switch (Sprite.gridLayerCount) {
					case 1:
						if (sprite.getCenterX() < Sprite.gridMinX) {
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 0);
							}
						} else if (sprite.getCenterX() > Sprite.gridMaxX) {
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 2);
							}
						} else if (sprite.getCenterY() < Sprite.gridMinY) {
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 1);
							}
						} else if (sprite.getCenterY() > Sprite.gridMaxY) {
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 3);
							}
						}
						break;
					case 2:
						if (sprite.getCenterX() < Sprite.gridMinX) {
							sprite.setCenter(Sprite.gridMaxX, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 0);
							}
						}

						if (sprite.getCenterX() > Sprite.gridMaxX) {
							sprite.setCenter(Sprite.gridMinX, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 2);
							}
						}

						if (sprite.getCenterY() < Sprite.gridMinY) {
							sprite.setCenter(sprite.getCenterX(), Sprite.gridMaxY);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 1);
							}
						}

						if (sprite.getCenterY() > Sprite.gridMaxY) {
							sprite.setCenter(sprite.getCenterX(), Sprite.gridMinY);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 3);
							}
						}
						break;
					case 3:
						if (sprite.getCenterX() < Sprite.gridMinX) {
							sprite.velocityX = -sprite.velocityX;
							sprite.accelerationX = -sprite.accelerationX;
							sprite.setCenter(Sprite.gridMinX, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 0);
							}
						} else if (sprite.getCenterX() > Sprite.gridMaxX) {
							sprite.velocityX = -sprite.velocityX;
							sprite.accelerationX = -sprite.accelerationX;
							sprite.setCenter(Sprite.gridMaxX, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 2);
							}
						} else if (sprite.getCenterY() < Sprite.gridMinY) {
							sprite.velocityY = -sprite.velocityY;
							sprite.accelerationY = -sprite.accelerationY;
							sprite.setCenter(sprite.getCenterX(), Sprite.gridMinY);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 1);
							}
						} else if (sprite.getCenterY() > Sprite.gridMaxY) {
							sprite.velocityY = -sprite.velocityY;
							sprite.accelerationY = -sprite.accelerationY;
							sprite.setCenter(sprite.getCenterX(), Sprite.gridMaxY);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 3);
							}
						}
						break;
					case 4:
						if (sprite.getCenterX() < Sprite.gridMinX) {
							sprite.stopMotion();
							sprite.setCenter(Sprite.gridMinX, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 0);
							}
						} else if (sprite.getCenterX() > Sprite.gridMaxX) {
							sprite.stopMotion();
							sprite.setCenter(Sprite.gridMaxX, sprite.getCenterY());
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 2);
							}
						} else if (sprite.getCenterY() < Sprite.gridMinY) {
							sprite.stopMotion();
							sprite.setCenter(sprite.getCenterX(), Sprite.gridMinY);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 1);
							}
						} else if (sprite.getCenterY() > Sprite.gridMaxY) {
							sprite.stopMotion();
							sprite.setCenter(sprite.getCenterX(), Sprite.gridMaxY);
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 3);
							}
						}
						break;
					// hasGlow is the latch for the grid, kept apart from hasTrail, so the sprite
					// and grid exit reports are independent.
					case 0:
						if (sprite.getCenterX() < Sprite.gridMinX) {
							if (!sprite.hasGlow && GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 0);
							}

							sprite.hasGlow = true;
						} else if (sprite.getCenterX() > Sprite.gridMaxX) {
							if (!sprite.hasGlow && GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 2);
							}

							sprite.hasGlow = true;
						} else if (sprite.getCenterY() < Sprite.gridMinY) {
							if (!sprite.hasGlow && GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 1);
							}

							sprite.hasGlow = true;
						} else if (sprite.getCenterY() > Sprite.gridMaxY) {
							if (!sprite.hasGlow && GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyEdge(sprite, sprite.onIdleListener, 3);
							}

							sprite.hasGlow = true;
						} else {
							sprite.hasGlow = false;
						}
						break;
				}
			}

			// scaleX is used here as the frame interval, compared with the time since timestamp,
			// the moment of the last frame change.
			if (sprite.pendingReset
					&& GameEngine.elapsedSinceStart() - sprite.timestamp >= sprite.scaleX) {
				// extraInt2 becomes the next frame position: the current tile index plus one, or,
				// when extraData maps positions to tiles, the stored position extraInt1 plus one.
				sprite.extraInt2 = (sprite.extraData == null ? sprite.getTileIndex() : sprite.extraInt1) + 1;
				// Past animEnd, animSpeed acts as a loop count. -1 loops forever; a positive value
				// is decremented and loops while still positive, so 2 loops once and then stops on
				// the second overflow; 0 or any other negative stops at once.
				if (sprite.extraInt2 > sprite.animEnd) {
					if (sprite.animSpeed != -1) {
						if (sprite.animSpeed > 0) {
							sprite.animSpeed -= 1;
							if (sprite.animSpeed > 0) {
								sprite.extraInt2 = sprite.animStart;
								if (GameEngine.getInstance().updater != null) {
									GameEngine.getInstance().updater.notifyLoop(sprite, sprite.onSpawnListener, sprite.animSpeed);
								}
							} else {
								// Stopping shows the priority frame and reports the end through
								// the collide listener; looping restarts at animStart and passes
								// the remaining count to the spawn listener.
								sprite.pendingReset = false;
								sprite.extraInt2 = sprite.priority;
								if (GameEngine.getInstance().updater != null) {
									GameEngine.getInstance().updater.notifyAnimationEnd(sprite, sprite.onCollideListener);
								}
							}
						} else {
							sprite.pendingReset = false;
							sprite.extraInt2 = sprite.priority;
							if (GameEngine.getInstance().updater != null) {
								GameEngine.getInstance().updater.notifyAnimationEnd(sprite, sprite.onCollideListener);
							}
						}
					} else {
						sprite.extraInt2 = sprite.animStart;
						if (GameEngine.getInstance().updater != null) {
							GameEngine.getInstance().updater.notifyLoop(sprite, sprite.onSpawnListener, sprite.animSpeed);
						}
					}
				}

				// With extraData the position indexes that table, and extraInt1 keeps the position
				// for the next step; without it the position is the tile index itself.
				int tileIndex;
				if (sprite.extraData == null) {
					if (sprite.interactive) {
						// In interactive mode a positive animSpeed picks a random frame in
						// [animStart, animEnd). Otherwise the frame is the next one.
						tileIndex = sprite.animSpeed > 0 ? sprite.animStart + (int) (Math.random() * (sprite.animEnd - sprite.animStart)) : sprite.extraInt2;
					} else {
						tileIndex = sprite.extraInt2;
					}
				} else {
					sprite.extraInt1 = sprite.extraInt2;
					if (sprite.interactive) {
						tileIndex = sprite.animSpeed > 0 ? sprite.extraData[sprite.animStart + (int) (Math.random() * (sprite.animEnd - sprite.animStart))] : sprite.extraData[sprite.extraInt2];
					} else {
						tileIndex = sprite.extraData[sprite.extraInt2];
					}
				}

				// The timestamp is reset to now, not advanced by one interval, so the next frame
				// waits a full interval from this frame.
				sprite.setTileIndex(tileIndex);
				sprite.timestamp = GameEngine.elapsedSinceStart();
			}

			// modifierIndex is stored on the sprite, so it shows which slot is running while each
			// modifier's apply is called.
			sprite.modifierIndex = 0;

			while (true) {
				if (sprite.modifierIndex >= 10) {
					// The grid cell, and the overlay when recoils is set, are refreshed after
					// every modifier has run, so they see the final state of the frame.
					sprite.updateGridCell();
					if (sprite.recoils) {
						sprite.updateOverlay();
					}
					break;
				}

				if (sprite.modifiers[sprite.modifierIndex] != null) {
					sprite.modifiers[sprite.modifierIndex].apply(sprite, delta);
					// A finished modifier frees its slot in the same frame it last ran, after its
					// final apply.
					if (sprite.modifiers[sprite.modifierIndex].finished) {
						sprite.modifiers[sprite.modifierIndex] = null;
					}
				}

				sprite.modifierIndex++;
			}
		}
	}

	/**
	 * The body pass catches each draw's exception separately, so one failing body does not stop
	 * the others; the outer catch covers the loop itself.
	 */
	public synchronized void draw(GL10 gl, float delta) {
		try {
			for (layerCount = 0; layerCount < 500; layerCount++) {
				if (bodies[layerCount] != null) {
					// Removed bodies are freed from their slot here, during drawing, not during
					// update. A body whose draw throws is skipped silently; the pass goes on.
					if (bodies[layerCount].removed) {
						// markRemoved is called as the slot is emptied.
						bodies[layerCount].markRemoved();
						bodies[layerCount] = null;
					} else {
						try {
							bodies[layerCount].draw(gl, delta);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
		}

		try {
			for (layerCount = 0; layerCount < 10; layerCount++) {
				if (effects[layerCount] != null) {
					// A filled effect slot ends this pass with a NullPointerException
					throw null;
				}
			}
		} catch (Exception e) {
		}

		// The layer pass runs whatever the effects pass did, since that pass catches its own
		// exception.
		try {
			for (layerCount = 0; layerCount < 100; layerCount++) {
				if (layers[layerCount] != null) {
					// A hidden layer is released without update being called, so its slot is free
					// for addLayer in the same frame.
					if (layers[layerCount].hidden) {
						layers[layerCount] = null;
					} else {
						// An exception here is caught only outside the loop, so it skips the
						// remaining layers for this frame.
						layers[layerCount].update(gl, delta);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Puts the layer in the first free slot of 100 and returns false when all are taken; nothing
	 * prevents the same layer from filling two slots.
	 */
	public boolean addLayer(TextLabel layer) {
		for (int i = 0; i < 100; i++) {
			if (layers[i] == null) {
				layers[i] = layer;
				// Clearing hidden keeps the next draw from dropping the layer straight away.
				layer.hidden = false;
				return true;
			}
		}

		return false;
	}

	/** Puts the object in the first free effects slot; false when all 10 are taken. */
	public boolean addObject(ZeroBounds object) {
		for (int i = 0; i < 10; i++) {
			if (effects[i] == null) {
				effects[i] = object;
				return true;
			}
		}
		return false;
	}

	/**
	 * prevLayer is read as the body's slot index. The slot is cleared only when layer is in 0 to
	 * 16, prevLayer is a valid index, and that slot holds this very sprite, so a stale index
	 * cannot free another body.
	 */
	public void removeBody(Sprite sprite) {
		if (sprite != null) {
			if (sprite.layer >= 0 && sprite.layer <= 16 && sprite.prevLayer >= 0 && sprite.prevLayer < 500 && bodies[sprite.prevLayer] == sprite) {
				bodies[sprite.prevLayer] = null;
			}

			// markRemoved runs for every non-null sprite, even when its slot was not cleared here.
			sprite.markRemoved();
		}
	}
}
