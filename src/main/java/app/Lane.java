package app;

import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.VertexBuffer;

import physics.PhMat;
import physics.PhOb;
import physics.PhPlane;
import physics.PhWorld;

import x.X;
import x.Xquads;
import x.Xsprites;

/**
 * Lane physics world that runs a repeating throw cycle as a state machine: idle, rolling, fall,
 * lift, sweep, lower.
 */
class Lane extends PhWorld
{
	// Bowling lane with pins, sweeper and gutters
	final static float FT = 0.3048f;
	final static float M = 1;
	final static float IN = 0.0254f;
	final static float LBS = 0.4535924f;

	final static float ALLEYL0 = 18.288f; // From foul line to head pin (m)
	final static float ALLEYW = 1.0668f; // Wide
	final static float ALLEYL1 = 19.156681f; // (m)
	final static float ALLEYR = 0.5334f; // Half width (m)
	final static float BALLMASS = 6.803886f; // (kg)

	/**
	 * AX1 - AX0 = 1.0668 = ALLEYW, and AXM is their midpoint; these are absolute x positions.
	 */
	final static float AX0 = 0.26248902f; // Left edge of the lane
	final static float AX1 = 1.329289f; // Right edge of the lane
	final static float AXM = 0.795889f; // Lane center
	final static float AZ0 = 9.589227f; // Ball start
	final static float AZ1 = -9.567454f;

	final static float GUTTERWIDTH = 0.2286f; // Trough width (m)
	final static float BALLR = 0.10795f; // (m)
	final static float BALLFRICTION = 0.0f;
	final static int PINN = 10;
	final static float PINHEIGHT = 0.38099998f; // (m)
	final static float PINMASS = 1.5286063f; // Pin mass (kg).
	final static float PINFRICTION = 0;
	final static float PINRADIUS = 0.049250603f; // (m)
	final static float PINRADIUS0 = 0.060528196f; // (m)
	final static float PINRADIUS1 = 0.0323342f; // (m)
	final static float PINBASESQ = 0.00025399998f;
	final static float PINUP = 0.28788358f; // Minimum cap direction y of a standing pin

	final static float MSCALE = 0.5584873f; // Mesh scale
	final static float TSTEPANIM = 0.016666668f;
	final static float SWEEPTOP = 0.38099998f; // Sweeper resting height

	final static int STATE_IDLE = 0;
	final static int STATE_ROLLING = 1;
	final static int STATE_FALL = 2;
	final static int STATE_LIFT = 3;
	final static int STATE_SWEEP = 4;
	final static int STATE_LOWER = 5;

	Mesh m_ballm;

	int m_state;
	int m_throw;
	int m_timer;
	PhOb m_ball;
	PhPlane m_lane;
	PhOb[] m_pin;
	float m_lanex;
	Mesh m_sweep;
	float m_sweepx, m_sweepy, m_sweepz;

	Xquads m_markers;

	/**
	 * Places the ball at the start line and sets its launch velocity and spin for the next throw.
	 */
	void aim()
	{
		float	x1;
		int npin;
		int lowpin;

		x1 = 0;
		npin = 0;
		lowpin = 0;
		// Walking down from the last index leaves lowpin at the lowest-numbered standing pin.
		for (int i = PINN-1; i >= 0; i--)
			{
			PhOb p = m_pin[i];
			if (p.m_disabled) continue;
			npin++;
			x1 += p.m_lp.m_x;
			lowpin = i;
			}

		float	x0; // Aim point
		float dx;
		boolean	split = false;
		x0 = m_pin[lowpin].m_lp.m_x;
		// First ball of a frame goes in with 1 ft/s sideways speed and spin so that it hooks.
		if (npin == PINN) // All pins standing
			{
			// Position in front of lane
			dx = 1 * FT;
			x1 = m_lanex + 0.04380433f;
			}
		else
			{
			// Throw at pins
			x1 = x1 / (float)npin;
			dx = x1 - x0;
			if (dx < 0) dx = -dx;
			// Standing pins spread far from the lowest one count as a split, so aim straight at
			// that pin.
			if (dx >= 0.1572006f)
				{
				split = true;
				x1 = x0;
				}
			// Follow-up balls roll straight with no side speed, which also removes spin below.
			dx = 0;
			}

		int range = split ? 90 : 40;
		// Scatter is ±40 × 0.001572 ≈ ±0.063 m normally, or ±90 × 0.001572 ≈ ±0.141 m on a split.
		x1 += xRanRange(-range, range) * 0.001572006f;

		m_ball.moveTo(x1, BALLR, AZ0);
		m_ball.velocity(dx, 0, -9.144f);
		m_ball.avelocity(0, 0, dx != 0 ? 30 : 0);
	}

	/**
	 * Advances one frame; returns false only on the frame the cycle goes back to idle.
	 */
	boolean animate(boolean active)
		{
		boolean busy = true;

		float k;
		switch (m_state)
			{
			case STATE_IDLE:
				if (!active)
					{
					// Wait until we can set up next shot
					m_timer -= xTms;
					if (m_timer <= 0)
						{
						aim();
						m_state = STATE_ROLLING;
						m_ball.on();
						}
					}
				break;

			case STATE_ROLLING:
				stepAll(xTsec);

				// Once the ball is past the pin deck it is turned off, so it cannot hit pins
				// during the lift.
				if (m_ball.m_lp.m_z < -9.675405f)
					{
					// Ball past the pins
					m_ball.off();
					m_state = STATE_FALL;
					m_throw++;
					}
				break;

			case STATE_FALL:
				stepAll(xTsec);

				// Lower the sweeper
				m_sweepy -= xTsec * 0.5f;
				if (m_sweepy < 0)
					{
					m_sweepy = 0;
					m_state = STATE_LIFT;
					}
				sweep();
				break;

			case STATE_LIFT:
				{
				// Raise each standing pin
				boolean	finished = true;
				// No physics step in this state, so lifted pins stay held in the air.
				k = 0.5f * xTsec;

				m_sweep.setTranslation(m_sweepx, m_sweepy, 0);

				for (int i = 0; i < PINN; ++i)
					{
					if (pinUp(i))
						{
						PhOb p = m_pin[i];
						float y = p.m_lp.m_y;
						y += k;
						// Standing pins rise to 0.762 m (2.5 ft) at 0.5 m/s.
						if (y < 0.762f)
							{
							finished = false;
							p.moveTo(p.m_lp.m_x, y, p.m_lp.m_z);
							}
						}
					}
				if (finished)
					{
					m_state = STATE_SWEEP;
					}
				 break;
				 }

			case STATE_SWEEP:
				{
				int nstanding = 0; // Pins still standing
				m_sweepz -= xTsec;
				boolean finished;
				// The sweeper travels back 2 ft at 1 m/s, then stops.
				if (m_sweepz < -0.6096f)
					{
					m_sweepz = -0.6096f;
					finished = true;
					}
				else finished = false;

				sweep();

				// Push fallen pins off the back of the lane
				for (int i = 0; i < PINN; ++i)
					{
					if (!pinUp(i))
						{
						PhOb p = m_pin[i];
						if (p.m_disabled) continue;
						float	z = p.m_lp.m_z;
						if (z > -10.786654f)
							{
							finished = false;
							z -= xTsec;
							p.moveTo(p.m_lp.m_x, p.m_lp.m_y, z);
							}
						else p.off(); // Pin stow
						}
					else
						{
						nstanding++;
						}
					}

				if (finished)
					{
					// New rack after all pins are down or after the second throw; otherwise the
					// lifted pins are lowered again.
					if (nstanding == 0 || m_throw == 2)
						{
						resetAll();
						m_ball.off(); // Need to set position before a throw
						pinSetup(); // New pins
						// Bring replacement pins down into place
						for (int i = 0; i < PINN; i++)
							{
							PhOb p = m_pin[i];
							// Replacement pins start 2.5 ft up, the same height the lift used, and
							// are lowered by STATE_LOWER.
							p.moveTo(p.m_lp.m_x, p.m_lp.m_y + 2 * FT + 0.5f * FT, p.m_lp.m_z);
							}
						m_throw = 0;
						}
					m_state = STATE_LOWER;
					}
				break;
				}

			case STATE_LOWER:
				{
				// Put sweeper away and lower the pins
				boolean finished = true;
				k = 0.5f * xTsec;
				m_sweepy += k;
				if (m_sweepy > SWEEPTOP) m_sweepy = SWEEPTOP;

				m_sweepz += xTsec;
				if (m_sweepz > 0) m_sweepz = 0;
				sweep();

				for (int i = 0; i < PINN; i++)
					{
					if (pinUp(i))
						{
						PhOb p = m_pin[i];
						float y = p.m_lp.m_y;
						y -= k;
						if (y < p.m_groundOffset) y = p.m_groundOffset;
						else finished = false;
						p.moveTo(p.m_lp.m_x, y, p.m_lp.m_z);
						}
					}

				if (finished)
					{
					// Pause
					m_timer = (int) (0.5f * 1000);
					m_state = STATE_IDLE;
					busy = false;
					}
				break;
				}

			default:
				break;
			}
		return busy;
		}

	Lane(float lanex, Mesh pin, Mesh pinr, Mesh ball, Mesh ballr, Mesh sweep, Xsprites s)
		{
		// Reflections are dropped if either screen side is 320 or less.
		if ((xScreenWidth <= 320) || (xScreenHeight <= 320))
			{
			// No reflections on small screens
			pinr = null;
			ballr = null;
			}

		m_lanex = lanex;
		m_pin = new PhOb[PINN];

		m_sweep = meshCopy(sweep);
		m_sweepx = lanex - AXM;
		m_sweepy = SWEEPTOP;
		m_sweepz = 0;
		sweep();

		// Get pin position in mesh
		float pxyz[] = new float[3];
		pin.getTranslation(pxyz);

		for (int id = 0; id < PINN; ++id)
			{
			Mesh m = meshCopy(pin);
			if (!xLighting)
				xLightFix(m);
			// Restore model pin
			m.setTranslation(pxyz[0], pxyz[1], pxyz[2]);

			Mesh mr = null;
			if (pinr != null)
				{
				mr = (Mesh)pinr.duplicate();
				}
			PhOb p = pinCreate(m, mr);

			m_pin[id] = p;
			add(p);
			p.post();
			}
		pinSetup(); // Now set up their positions

		// Set lane surface
		m_lane = addPlane(new PhPlane(), 0, 1, 0, 0, 0.50f, 0.29f);

		// Gutter walls
		 float restitution = 0.40f;
		 addPlane(new PhPlane(), 1, 0, 0, lanex - ALLEYR - GUTTERWIDTH, restitution, 0.2f);
		 addPlane(new PhPlane(), -1, 0, 0, ALLEYR + lanex + GUTTERWIDTH, restitution, 0.2f);

		ball.getScale(pxyz);
		float bscale = MSCALE * pxyz[0];

		Mesh m = meshCopy(ball);
		if (!xLighting) xLightFix(m);
		m_ballm = m;

		Mesh mr = null;
		if (ballr != null)
			{
			mr = (Mesh)ballr.duplicate();
			}
		m_ball = PhOb.createSphere(bscale, BALLMASS, m, BALLR, BALLFRICTION, mr);
		add(m_ball);
		// Ball is parked far behind the lane and kept off until the first aim.
		m_ball.moveTo(m_lanex, BALLR, -40.047455f);
		m_ball.off();

		if (s != null) markers(s);
		}

	void markers(Xsprites s)
		{
		// Alley markers
		m_markers = s.newSprite(14);
		s.removeQ(m_markers);

		int x1 = -14 * 16;
		int y = xScreenHeight - 108 * 16;
		int dot;
		for (dot = 0; dot < 7; dot++)
			{
			s.seekXy(x1, xScreenHeight);
			s.show(100);

			s.seekXy(x1, y);
			s.show(101);

			x1 += 72;
			// 7 / 2 is 3 in integer math, so dots 0–3 step up and 4–6 step down.
			if (dot < 7 / 2) y -= 120;
			else y += 120;
			}

		m_markers.setXyz(m_lanex, 0, AZ0);
		// Lay the sprite flat on the lane
		m_markers.m_mesh.setOrientation(-90, 1, 0, 0);
		m_markers.update(0.001953125f, 0.0021166666f, null);
	}

	// Without lighting, copies get their own vertex buffers
	Mesh meshCopy(Mesh m)
		{
		Mesh m1 = (Mesh)m.duplicate();
		if (!X.xLighting)
			{
			m.m_vb = (VertexBuffer)m.m_vb.duplicate();
			}
		return m1;
		}

	@Override
	public void phStepDone()
		{
		// Less friction on the front part of the lane
		if (m_ball.m_lp.m_z > -2.4107733f)
			m_lane.m_friction = 0.04f;
		else
			m_lane.m_friction = 0.29f;

		// Spin at least as fast as rolling
		float	spinmax = m_ball.m_lv.m_z * 9.263548f;
		float	spin = m_ball.m_av.m_x;
		if (spin < spinmax) m_ball.m_av.m_x = spinmax;

		// AX0, AX1 and the gutter limits are absolute, so gutter handling applies only to the lane
		// centered at AXM.
		if (m_lanex != AXM) return;

		// Pull the ball into the gutter once off the lane
		float	x = m_ball.m_lp.m_x;
		if (x < AX0) m_ball.m_lv.m_x -= IN;
		else
		if (x > AX1) m_ball.m_lv.m_x += IN;

		// In the gutter: roll straight and lose side spin
		if (x <= 0.15453902f
			|| x >= 1.4372389f)
			{
			m_ball.m_lv.m_x = 0;
			m_ball.m_av.m_z *= 1.0f - xTsec;
			}
		}

	/**
	 * i is the 1-based pin number, 1 to 10.
	 */
	void pin(int i, float x, float z)
	{
		PhOb p = m_pin[i-1];
		if (!p.m_disabled) p.moveTo(m_lanex + x, p.m_groundOffset, z);
	}

	PhOb pinCreate(Mesh mesh, Mesh reflect)
	{
		float mass = PINMASS;
		PhOb p = PhOb.createCylinder(MSCALE, mass, mesh, PINRADIUS, PINRADIUS0, PINRADIUS1, PINHEIGHT, 0.17018f, PINFRICTION, PINBASESQ, reflect);

		if (mass < PINMASS)
			{
			// Adjust inertia for a lighter pin
			PhMat m = p.m_ib;
			float ixx = m.m_0;
			float iyy = m.m_4;
			float izz = m.m_8;
			float y = 0.21081999f;
			float extra = mass * y * y;

			ixx = ixx + ixx + extra;
			iyy = iyy + iyy;
			izz = izz + izz + extra;

			p.inertia(ixx, iyy, izz, 0, 0, 0);
			}
		return p;
	}

	void pinSetup()
	{
			float	x;
		float	z = -8.698773f;
		
		x = 0.1524f; // Half pin spacing

		// 0.1524 × √3 ≈ 0.26396, giving equilateral triangles 12 in on a side.
		float	zd = 0.26396453f; // Row spacing
		pin(1, 0, z); z -= zd;
		pin(3, x, z); pin(2, -x, z); z -= zd;
		pin(6, 2 * x, z); pin(5, 0, z); pin(4, -2 * x, z); z -= zd;
		pin(10, 3 * x, z); pin(9, x, z); pin(8, -x, z); pin(7, -3 * x, z);
	}

	boolean	pinUp(int i)
	{
		PhOb p = m_pin[i];
		// Disabled pins never count; a cap y of 0.2879 is a tilt of about 73° from vertical.
		return !p.m_disabled && (p.m_cap.m_direction.m_y >= PINUP);
	}

	void sweep()
	{
		m_sweep.setTranslation(m_sweepx, m_sweepy, m_sweepz);
	}

};
