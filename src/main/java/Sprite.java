public final class Sprite {

	public int speed;
	public int startSpeed;
	public int currentSpeed;
	public int targetSpeed;
	public int initialTargetSpeed;
	public int frames;

	public int state;

	public int initialTurnTarget;
	public int turnTarget;

	public byte ownerId;
	public byte direction;
	public byte mode;
	public int hits;
	public boolean alive;
	public boolean visible;
	public int lifeTime;
	public int range;
	public int initialRange;
	public int pauseCounter;
	public int animFrame;
	public int spriteId;
	public boolean active;
	public int weight = 0;
	public int posX;
	public int posY;

	public static int nextId = 1;
	public int randomOffset;

	public int startX;
	public int startY;

	/**
	 * The initial* and start* fields keep the constructor values, while the live copies change
	 * during play. posX and posY are not set here and stay 0.
	 */
	public Sprite(int x, int y, int speed, int target, int range, int turn,
			int weight) {
		this.active = false;
		this.alive = false;
		this.hits = 0;
		this.currentSpeed = 0;
		this.speed = 0;
		this.targetSpeed = 1;
		this.direction = 0;
		this.mode = 0;
		this.pauseCounter = 0;
		this.animFrame = 0;
		this.randomOffset = 0;
		this.ownerId = -1;
		this.spriteId = -1;
		this.visible = false;
		this.state = 0;

		this.weight = weight;
		this.targetSpeed = target;
		this.initialTargetSpeed = target;

		this.speed = speed;
		this.startSpeed = this.speed;

		this.range = range;
		this.initialRange = this.range;

		this.turnTarget = turn;
		this.initialTurnTarget = turn;

		this.startX = x;
		this.startY = y;
	}

	// steps along the current heading and checks whether any step lands
	// inside the current planet's bounds
	public final boolean isInView(int viewDir) {
		int[] deltaPos = Game
				.move(viewDir, 0, 0,
						direction);
		int x = startX;
		int y = startY;
		// Each level has 17 planetData rows, one per planet.
		int planetIdx = Game.planet
				+ 17 * midlet.level;

		// Probes steps 1 to 5 from the start point, not the current position. Step 0 is never
		// tested.
		for (int i = 1; i < 6; i++) {
			// A planetData size is scaled by 1024/24 to get the half extent, e.g. 12 gives 512.
			if ((x + deltaPos[0] * i >= Game.planetX
					- Game.planetData[planetIdx][5]
							* 1024
							/ 24)
					&& (x + deltaPos[0] * i <= Game.planetX
							+ Game.planetData[planetIdx][5]
									* 1024
									/ 24)
					&& (y + deltaPos[1] * i >= Game.planetY
							- Game.planetData[planetIdx][6]
									* 1024
									/ 24)
					&& (y + deltaPos[1] * i <= Game.planetY
							+ Game.planetData[planetIdx][6]
									* 1024
									/ 24)) {
				return true;
			}
		}
		return false;
	}

	public final void update(int targetDirection) {
		if (this.ownerId == midlet.playerId) {
			// The id is taken once from the shared counter, so each owned sprite keeps a unique
			// id.
			if (this.spriteId < 0) {
				this.spriteId = nextId;
				nextId++;
			}

			if (this.randomOffset == 0) {
				// Fixed once per sprite, in the range 1 to 20.
				this.randomOffset = Game
						.random(20) + 1;
			}

			// Target speed decays on every call and is clamped at 0.
			this.targetSpeed -= (this.speed * this.randomOffset) / 2;
			if (this.targetSpeed < 0) {
				this.targetSpeed = 0;
			}
		}
		
		if (this.currentSpeed < this.targetSpeed) {
			this.currentSpeed += this.speed;
		}
		if (this.currentSpeed > this.targetSpeed) {
			this.currentSpeed = this.targetSpeed;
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

		int[] deltaPos = Game.move(
				this.currentSpeed, this.posX, this.posY,
				targetDirection);

		this.posX = deltaPos[0];
		this.posY = deltaPos[1];
	}
}
