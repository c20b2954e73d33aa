public final class Sprite {

	public int accel;
	public int baseAccel;
	public int speed;
	public int maxSpeed;
	public int baseMaxSpeed;
	public int pushX;

	public int region;

	public int fullHealth;
	public int health;

	public byte laps;
	public byte direction;
	public byte moveFlag;
	public int prevRegion;
	public boolean collided;
	public boolean crossingLine;
	public int pushY;
	public int turnRate;
	public int baseTurnRate;
	public int bumpCount;
	public int lastDirection;
	public int serial;
	public boolean avoiding;
	public int vehicle = 0;
	public int moveX;
	public int moveY;

	public static int nextSerial = 1;
	public int randomOffset;

	public int x;
	public int y;

	/**
	 * The base* fields and fullHealth keep the constructor values, while the live copies change
	 * during play. moveX and moveY are not set here and stay 0.
	 */
	public Sprite(int x, int y, int accel, int maxSpeed, int turnRate, int health,
			int vehicle) {
		this.avoiding = false;
		this.collided = false;
		this.prevRegion = 0;
		this.speed = 0;
		this.accel = 0;
		this.maxSpeed = 1;
		this.direction = 0;
		this.moveFlag = 0;
		this.bumpCount = 0;
		this.lastDirection = 0;
		this.randomOffset = 0;
		this.laps = -1;
		this.serial = -1;
		this.crossingLine = false;
		this.region = 0;

		this.vehicle = vehicle;
		this.maxSpeed = maxSpeed;
		this.baseMaxSpeed = maxSpeed;

		this.accel = accel;
		this.baseAccel = this.accel;

		this.turnRate = turnRate;
		this.baseTurnRate = this.turnRate;

		this.health = health;
		this.fullHealth = health;

		this.x = x;
		this.y = y;
	}

	// steps along the current heading and checks whether any step lands
	// inside the player's car
	public final boolean canShoot(int shotSpeed) {
		int[] deltaPos = GameCanvas
				.directionVector(shotSpeed, 0, 0,
						direction);
		// Each vehicle type has 17 carSprites rows, one per heading plus the wreck.
		int frame = GameCanvas.facing
				+ 17 * midlet.playerCar;

		// Probes steps 1 to 5 from the current position. Step 0 is never tested.
		for (int i = 1; i < 6; i++) {
			// A carSprites hotspot is scaled by 1024/24 to get the half extent, e.g. 12 gives 512.
			if ((x + deltaPos[0] * i >= GameCanvas.playerX
					- GameCanvas.carSprites[frame][5]
							* 1024
							/ 24)
					&& (x + deltaPos[0] * i <= GameCanvas.playerX
							+ GameCanvas.carSprites[frame][5]
									* 1024
									/ 24)
					&& (y + deltaPos[1] * i >= GameCanvas.playerY
							- GameCanvas.carSprites[frame][6]
									* 1024
									/ 24)
					&& (y + deltaPos[1] * i <= GameCanvas.playerY
							+ GameCanvas.carSprites[frame][6]
									* 1024
									/ 24)) {
				return true;
			}
		}
		return false;
	}

	public final void followTrack(int targetDirection) {
		if (this.laps == midlet.lapCount) {
			// The finishing serial is taken once from the shared counter when the laps are done, so
			// each finisher keeps its place.
			if (this.serial < 0) {
				this.serial = nextSerial;
				nextSerial++;
			}

			if (this.randomOffset == 0) {
				// Fixed once per sprite, in the range 1 to 20.
				this.randomOffset = GameCanvas
						.randomInt(20) + 1;
			}

			// Target speed decays on every call and is clamped at 0.
			this.maxSpeed -= (this.accel * this.randomOffset) / 2;
			if (this.maxSpeed < 0) {
				this.maxSpeed = 0;
			}
		}
		
		if (this.speed < this.maxSpeed) {
			this.speed += this.accel;
		}
		if (this.speed > this.maxSpeed) {
			this.speed = this.maxSpeed;
		}

		// Turns one step per call on a 16-direction circle. A difference beyond ±7 goes the other
		// way round, e.g. from 1 toward 14 it steps to 0 and then wraps to 15.
		if (targetDirection - this.direction >= 1) {
			if (targetDirection - this.direction <= 7) {
				this.direction = (byte) (this.direction + 1);
			} else {
				this.direction = (byte) (this.direction - 1);
			}
		} else if (targetDirection - this.direction <= -1) {
			if (targetDirection - this.direction >= -7) {
				this.direction = (byte) (this.direction - 1);
			} else {
				this.direction = (byte) (this.direction + 1);
			}
		}

		if (this.direction < 0) {
			this.direction = (byte) (this.direction + 16);
		} else if (this.direction > 15) {
			this.direction = (byte) (this.direction - 16);
		}

		int[] deltaPos = GameCanvas.directionVector(
				this.speed, this.moveX, this.moveY,
				this.direction);

		this.moveX = deltaPos[0];
		this.moveY = deltaPos[1];
	}
}
