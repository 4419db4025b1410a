/*
 * Client-side effect particle that a chain of builder calls configures before spawn() hands it to
 * the particle engine. The calls set color and an optional end color, the size curve, lifetime,
 * motion (free velocity, an orbit, or homing onto a point), fade windows and flicker. Each tick
 * moves it, spins it, recomputes alpha from a fade-in ramp and a smoothstep fade-out, blends the
 * color, and advances the animated sprite. Kind decides the sprites, whether frames follow age,
 * and which of the two render types draws it. Additive kinds premultiply color by alpha only while
 * rendering.
 */
package dev.dalnoren.client.vfx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dalnoren.vfx.VfxParticleOptions;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class VfxParticle extends TextureSheetParticle {

    /**
     * Depth writes are off so overlapping translucent quads do not depth-reject each other.
     */
    public static final ParticleRenderType ADDITIVE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tess, TextureManager textures) {
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableBlend();
            // With the glow shader available, use premultiplied blending; the alpha the
            // particle writes is its occlusion factor (see VfxParticle#render).
            // Otherwise fall back to plain additive blending.
            if (GlowRender.particleShader() != null) {
                RenderSystem.setShader(GlowRender::particleShader);
                // With source factor ONE and color already multiplied by alpha in render, an alpha
                // of 0 is purely additive, and the occlusion alpha darkens the background by that
                // fraction.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            } else {
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            }
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "LOTM_ADDITIVE";
        }
    };

    /**
     * Standard alpha blending for non-additive kinds, also without depth writes.
     */
    public static final ParticleRenderType SOFT = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tess, TextureManager textures) {
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "LOTM_SOFT";
        }
    };

    /**
     * additive selects the ADDITIVE render type and the premultiplying render path. animated shows
     * the frame matching age on each tick instead of one random frame.
     */
    public enum Kind {
        MOTE(true, true),
        SPARK(true, true),
        FLAME(true, true),
        FOG(false, false),
        RUNE(true, false),
        RING(true, false),
        ARC(true, false),
        DROPLET(false, false),
        CARD(false, false),
        STAR(true, true),
        MIST(false, false),
        GLOW(true, false),
        SHARD(true, false),
        LEAF(false, false),
        TWINKLE(true, true);

        public final boolean additive;
        public final boolean animated;
        /**
         * Shared by every particle of the kind and assigned in provider. While it is null, each
         * sprite call in this class is skipped.
         */
        SpriteSet sprites;

        Kind(boolean additive, boolean animated) {
            this.additive = additive;
            this.animated = animated;
        }
    }

    private final Kind kind;

    private float baseSize = 0.15f;
    private float startMul = 1f;
    private float endMul = 0.5f;
    private float spinSpeed;
    private float maxAlpha = 1f;
    private float fadeIn = 0.15f;
    private float fadeOutStart = 0.45f;
    private float rise;
    /**
     * r1 below zero means no end color. colorTo makes it non-negative, which turns on the per-tick
     * lerp. g1 and b1 matter only after that.
     */
    private float r0 = 1f, g0 = 1f, b0 = 1f, r1 = -1f, g1, b1;
    /**
     * When non-null, tick follows the orbit instead of velocity, drag and gravity.
     */
    private Vec3 orbitCenter;
    private double orbitRadius, orbitAngle, orbitSpeed, orbitRadial, orbitRise;
    private Vec3 home;
    // <=0 off; otherwise every N ticks re-roll the sprite and alpha
    private int flicker;
    private float occlusion = 0.6f;

    /**
     * Starts still, with no collision physics and a 20-tick life. Builder calls usually override
     * these.
     */
    public VfxParticle(ClientLevel level, double x, double y, double z, Kind kind) {
        super(level, x, y, z);
        this.kind = kind;
        this.hasPhysics = false;
        this.friction = 0.9f;
        this.gravity = 0f;
        this.lifetime = 20;
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
        this.quadSize = baseSize;

        if (kind.sprites != null) {
            if (kind.animated) {
                setSpriteFromAge(kind.sprites);
            } else {
                pickSprite(kind.sprites);
            }
        }
        // These kinds get a random starting roll so copies spawned together do not line up.
        if (kind == Kind.RUNE || kind == Kind.CARD || kind == Kind.LEAF || kind == Kind.SHARD
                || kind == Kind.FOG || kind == Kind.MIST || kind == Kind.ARC) {
            this.roll = this.oRoll = random.nextFloat() * ((float) Math.PI * 2f);
        }
        // Alpha starts at zero, so nothing shows before the first tick computes the fade.
        this.alpha = 0f;
    }

    /**
     * Uses the client's current level, so a world must be loaded.
     */
    public static VfxParticle of(Kind kind, Vec3 at) {
        return new VfxParticle(Minecraft.getInstance().level, at.x, at.y, at.z, kind);
    }

    /**
     * Unpacks 0xRRGGBB and ignores bits above 24. For example, 0xFF8000 gives r0=1, g0≈0.502,
     * b0=0.
     */
    public VfxParticle color(int rgb) {
        this.r0 = ((rgb >> 16) & 255) / 255f;
        this.g0 = ((rgb >> 8) & 255) / 255f;
        this.b0 = (rgb & 255) / 255f;
        setColor(r0, g0, b0);
        return this;
    }

    public VfxParticle colorTo(int rgb) {
        this.r1 = ((rgb >> 16) & 255) / 255f;
        this.g1 = ((rgb >> 8) & 255) / 255f;
        this.b1 = (rgb & 255) / 255f;
        return this;
    }

    /**
     * getQuadSize scales baseSize by the curve, so the quadSize set here is not what gets drawn.
     */
    public VfxParticle size(float s) {
        this.baseSize = s;
        this.quadSize = s;
        return this;
    }

    public VfxParticle scaleCurve(float start, float end) {
        this.startMul = start;
        this.endMul = end;
        return this;
    }

    /**
     * A floor of 1 keeps the age/lifetime divisions in tick and getQuadSize defined. The frame is
     * re-picked because it depends on lifetime.
     */
    public VfxParticle life(int ticks) {
        this.lifetime = Math.max(1, ticks);
        if (kind.animated && kind.sprites != null) setSpriteFromAge(kind.sprites);
        return this;
    }

    public VfxParticle vel(double x, double y, double z) {
        this.xd = x;
        this.yd = y;
        this.zd = z;
        return this;
    }

    public VfxParticle vel(Vec3 v) {
        return vel(v.x, v.y, v.z);
    }

    /**
     * Scaled by 0.04 and subtracted from the vertical velocity each tick.
     */
    public VfxParticle gravity(float g) {
        this.gravity = g;
        return this;
    }

    /**
     * Multiplier on velocity each tick, used only when neither orbiting nor homing.
     */
    public VfxParticle drag(float f) {
        this.friction = f;
        return this;
    }

    /** Upward push added to the vertical velocity every tick. */
    public VfxParticle rise(float perTick) {
        this.rise = perTick;
        return this;
    }

    public VfxParticle spin(float radPerTick) {
        this.spinSpeed = radPerTick;
        return this;
    }

    public VfxParticle alpha(float a) {
        this.maxAlpha = a;
        return this;
    }

    /** Alpha weight written for additive particles under the glow shader, scaled by the fade. */
    public VfxParticle occlusion(float o) {
        this.occlusion = o;
        return this;
    }

    /** Fade-in window and where fade-out starts, as a 0..1 fraction of lifetime. */
    public VfxParticle fade(float in, float outStart) {
        this.fadeIn = in;
        this.fadeOutStart = outStart;
        return this;
    }

    /**
     * angle and speed are in radians (speed per tick), radial changes the radius per tick, and
     * riseY lifts the centre per tick. The previous position is reset so the first frame does not
     * interpolate from the spawn point.
     */
    public VfxParticle orbit(Vec3 center, double radius, double angle, double speed, double radial, double riseY) {
        this.orbitCenter = center;
        this.orbitRadius = radius;
        this.orbitAngle = angle;
        this.orbitSpeed = speed;
        this.orbitRadial = radial;
        this.orbitRise = riseY;
        setPos(center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius);
        xo = x;
        yo = y;
        zo = z;
        return this;
    }

    public VfxParticle home(Vec3 target) {
        this.home = target;
        return this;
    }

    /** Re-roll the sprite and dip the alpha every N ticks. */
    public VfxParticle flicker(int every) {
        this.flicker = every;
        return this;
    }

    /**
     * Returns the same object, so builder calls made after spawning still affect it.
     */
    public VfxParticle spawn() {
        Minecraft.getInstance().particleEngine.add(this);
        return this;
    }

    @Override
    public void tick() {
        // Previous position and roll feed render-time interpolation.
        xo = x;
        yo = y;
        zo = z;
        oRoll = roll;

        // The check uses age before the increment, so a 20-tick particle is removed on its 21st
        // tick call.
        if (age++ >= lifetime) {
            remove();
            return;
        }

        if (orbitCenter != null) {
            orbitAngle += orbitSpeed;
            // The radius shrinks by orbitRadial but is clamped at zero.
            orbitRadius = Math.max(0, orbitRadius + orbitRadial);
            orbitCenter = orbitCenter.add(0, orbitRise, 0);
            setPos(orbitCenter.x + Math.cos(orbitAngle) * orbitRadius,
                    orbitCenter.y,
                    orbitCenter.z + Math.sin(orbitAngle) * orbitRadius);
        } else {
            // Steer toward home so the particle reaches it by the end of its life;
            // friction is skipped while homing.
            if (home != null) {
                // The velocity moves a fraction k toward the speed needed to cover the remaining
                // offset in the remaining ticks. With 10 ticks left, k=0.16. With 1 left, k=1 and
                // the velocity equals the whole offset.
                int left = Math.max(1, lifetime - age);
                double k = Math.min(1.0, 1.6 / left);
                xd += ((home.x - x) / left - xd) * k;
                yd += ((home.y - y) / left - yd) * k;
                zd += ((home.z - z) / left - zd) * k;
            }
            // Rise and gravity are applied after homing, so they can bend a homing path off
            // target.
            yd += rise;
            yd -= 0.04 * gravity;
            move(xd, yd, zd);
            if (home == null) {
                xd *= friction;
                yd *= friction;
                zd *= friction;
            }
        }
        roll += spinSpeed;

        // With the default fades and a 20-tick life, age 2 gives t=0.1 and a≈0.667. Age 15 gives
        // t=0.75, u≈0.545, smoothstep≈0.568, so a≈0.432.
        float t = (float) age / (float) lifetime;
        float a = t < fadeIn ? t / fadeIn : 1f;
        if (t > fadeOutStart) {
            float u = (t - fadeOutStart) / (1f - fadeOutStart);
            a *= 1f - u * u * (3f - 2f * u); // smoothstep fade out
        }
        // Scales alpha by 0.55 to 1.0. For animated kinds the sprite picked here is overwritten by
        // the age frame at the end of the same tick.
        if (flicker > 0 && age % flicker == 0 && kind.sprites != null) {
            pickSprite(kind.sprites);
            a *= 0.55f + random.nextFloat() * 0.45f;
        }
        // The clamp keeps maxAlpha above 1 from producing alpha above 1.
        alpha = Mth.clamp(a * maxAlpha, 0f, 1f);

        // Blends from the start color to the end color by the fraction of life elapsed.
        if (r1 >= 0) {
            setColor(Mth.lerp(t, r0, r1), Mth.lerp(t, g0, g1), Mth.lerp(t, b0, b1));
        }

        if (kind.animated && kind.sprites != null) setSpriteFromAge(kind.sprites);
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // Non-additive kinds draw with their stored color and alpha untouched.
        if (!kind.additive) {
            super.render(buffer, camera, partialTicks);
            return;
        }
        // Additive blending adds rgb directly, so pre-multiply by alpha to let the
        // particle fade out.
        float r = rCol, g = gCol, b = bCol, a = alpha;
        rCol = r * a;
        gCol = g * a;
        bCol = b * a;
        // With the glow shader, alpha carries the occlusion weight; otherwise it is
        // written as full.
        alpha = GlowRender.particleShader() != null ? occlusion * a : 1f;
        super.render(buffer, camera, partialTicks);
        // The stored values are restored so the next frame's premultiply starts from the tick's
        // color and alpha, not an already scaled one.
        rCol = r;
        gCol = g;
        bCol = b;
        alpha = a;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // Ease-out curve that changes fastest early. With start 1, end 0.5 and t=0.5, eased=0.75,
        // the multiplier is 0.625, and a base of 0.15 draws about 0.094.
        float t = Mth.clamp((age + partialTicks) / (float) lifetime, 0f, 1f);
        float eased = 1f - (1f - t) * (1f - t);
        return baseSize * Mth.lerp(eased, startMul, endMul);
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Full-bright packed light, so world lighting does not dim the particle.
        return 0xF000F0;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return kind.additive ? ADDITIVE : SOFT;
    }

    /**
     * Stores the sprites on the Kind itself, where every particle of that kind reads them. The
     * factory builds the base particle from the options, then applies preset behaviours for each
     * flag bit.
     */
    public static ParticleProvider<VfxParticleOptions> provider(Kind kind, SpriteSet sprites) {
        kind.sprites = sprites;
        return (options, level, x, y, z, vx, vy, vz) -> {
            VfxParticle p = new VfxParticle(level, x, y, z, kind)
                    .color(options.color())
                    .size(0.15f * options.scale())
                    .life(options.life())
                    .vel(vx, vy, vz);
            int f = options.flags();
            // If RISE and GRAVITY are both set, GRAVITY's drag of 0.96 wins because it is applied
            // later.
            if ((f & VfxParticleOptions.RISE) != 0) p.rise(0.003f).drag(0.85f);
            if ((f & VfxParticleOptions.GRAVITY) != 0) p.gravity(0.5f).drag(0.96f);
            // Random spin between -0.15 and 0.15 radians per tick.
            if ((f & VfxParticleOptions.SPIN) != 0) p.spin((p.random.nextFloat() - 0.5f) * 0.3f);
            if ((f & VfxParticleOptions.GROW) != 0) p.scaleCurve(0.4f, 1.3f);
            return p;
        };
    }

    /** Show the frame that matches how long the particle has been alive. */
    public void setSpriteFromAge(SpriteSet sprites) {
        // Age is capped at lifetime so the frame index stays in range, and a removed particle
        // keeps its last frame.
        if (!removed) setSprite(sprites.get(Math.min(age, lifetime), lifetime));
    }
}
