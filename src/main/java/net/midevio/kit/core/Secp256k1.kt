/*
 * Implements secp256k1 curve arithmetic and BIP-340 Schnorr signatures on 32-byte big-endian keys.
 * Public functions take affine Points, do their adds and doublings in Jacobian form, and convert
 * back once at the end, so each operation needs only one modular inverse. A null point stands for
 * the point at infinity throughout. Key derivation, the shared x-coordinate and signing all go
 * through mul, and verification rebuilds the nonce point from the signature.
 */
package net.midevio.kit.core

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

object Secp256k1 {
    val P: BigInteger = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16)
    val N: BigInteger = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16)
    private val GX = BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16)
    private val GY = BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16)
    private val SEVEN = BigInteger.valueOf(7L)
    private val rng = SecureRandom()

    data class Point(val x: BigInteger, val y: BigInteger)
    val G: Point = Point(GX, GY)
    // Jacobian projective point for fast arithmetic
    private class JacobianPoint(val x: BigInteger, val y: BigInteger, val z: BigInteger)

    private fun toJ(p: Point): JacobianPoint = JacobianPoint(p.x, p.y, BigInteger.ONE)
    /**
     * Divides out Z as X/Z² and Y/Z³. A null input or a zero Z means infinity and gives null.
     */
    private fun toAffine(j: JacobianPoint?): Point? {
        if (j == null || j.z.signum() == 0) return null
        val zi = j.z.modInverse(P)
        val zi2 = (zi * zi).mod(P)
        val ax = (j.x * zi2).mod(P)
        val ay = (j.y * zi2 * zi).mod(P)
        return Point(ax, ay)
    }

    /**
     * Doubling formula for a curve with a = 0, so it has no a·Z⁴ term. A point with Y = 0 doubles
     * to infinity.
     */
    private fun dbl(p: JacobianPoint?): JacobianPoint? {
        if (p == null) return null
        if (p.y.signum() == 0) return null
        val three = BigInteger.valueOf(3)
        val ysq = (p.y * p.y).mod(P)
        val s = (p.x * ysq).shiftLeft(2).mod(P)
        val m = (p.x * p.x * three).mod(P)
        val x3 = (m * m - s.shiftLeft(1)).mod(P)
        val y3 = (m * (s - x3) - (ysq * ysq).shiftLeft(3)).mod(P)
        val z3 = (p.y * p.z).shiftLeft(1).mod(P)
        return JacobianPoint(x3, y3, z3)
    }

    private fun add(p: JacobianPoint?, q: JacobianPoint?): JacobianPoint? {
        if (p == null) return q
        if (q == null) return p
        val p2 = (p.z * p.z).mod(P)
        val q2 = (q.z * q.z).mod(P)
        val u1 = (p.x * q2).mod(P)
        val u2 = (q.x * p2).mod(P)
        val s1 = (p.y * q2 * q.z).mod(P)
        val s2 = (q.y * p2 * p.z).mod(P)
        // Equal scaled x means the points are equal or negatives of each other. Equal scaled y
        // goes to doubling, and otherwise the sum is infinity.
        if (u1 == u2) return if (s1 == s2) dbl(p) else null
        val h = (u2 - u1).mod(P)
        val r = (s2 - s1).mod(P)
        val h2 = (h * h).mod(P)
        val h3 = (h2 * h).mod(P)
        val u1h2 = (u1 * h2).mod(P)
        val x3 = (r * r - h3 - (BigInteger.TWO * u1h2)).mod(P)
        val y3 = (r * (u1h2 - x3) - (s1 * h3)).mod(P)
        val z3 = (h * p.z * q.z).mod(P)
        return JacobianPoint(x3, y3, z3)
    }

    /**
     * Right-to-left double-and-add over the bits of k mod N. For k = 5 (binary 101), bits 0 and 2
     * add P and 4P. A k that reduces to zero gives null.
     */
    fun mul(k: BigInteger, p: Point): Point? {
        var r: JacobianPoint? = null
        var addend: JacobianPoint? = toJ(p)
        var e = k.mod(N)
        var i = 0
        val bits = e.bitLength()
        while (i < bits) {
            if (e.testBit(i)) r = add(r, addend)
            addend = dbl(addend)
            i++
        }
        return toAffine(r)
    }

    fun pointAdd(a: Point?, b: Point?): Point? {
        val ja = a?.let { toJ(it) }
        val jb = b?.let { toJ(it) }
        return toAffine(add(ja, jb))
    }

    /**
     * Returns the point with even y, as x-only keys require. Since P ≡ 3 mod 4, c^((P+1)/4) is a
     * square root when one exists, and a failed square check means no point has this x.
     */
    fun liftX(x: BigInteger): Point {
        require(x.signum() >= 0 && x < P) { "x out of range" }
        val c = (x.modPow(BigInteger.valueOf(3), P) + SEVEN).mod(P)
        val y = c.modPow(P.add(BigInteger.ONE).shiftRight(2), P)
        require(y.modPow(BigInteger.TWO, P) == c) { "not on curve" }
        val even = if (y.testBit(0)) P - y else y
        return Point(x, even)
    }

    /**
     * Draws 32 random bytes and repeats until they read as a scalar in 1..N-1.
     */
    fun randomSecret(): ByteArray {
        while (true) {
            val b = ByteArray(32)
            rng.nextBytes(b)
            val k = BigInteger(1, b)
            if (k.signum() > 0 && k < N) return b
        }
    }

    fun xOnlyPublicKey(secret: ByteArray): ByteArray {
        // The !! throws for a secret that is zero mod N.
        val point = mul(BigInteger(1, secret), G)!!
        return bytes32(point.x)
    }

    /**
     * Lifts the peer's x to its even-y point. Both y choices give the same x after multiplying, so
     * both sides derive equal bytes.
     */
    fun sharedX(secret: ByteArray, peerXOnly: ByteArray): ByteArray {
        val peer = liftX(BigInteger(1, peerXOnly))
        val S = mul(BigInteger(1, secret), peer)!!
        return bytes32(S.x)
    }

    private fun taggedHash(tag: String, vararg parts: ByteArray): ByteArray {
        val t = sha256(tag.toByteArray(Charsets.UTF_8))
        val md = MessageDigest.getInstance("SHA-256")
        md.update(t); md.update(t)
        for (p in parts) md.update(p)
        return md.digest()
    }

    fun schnorrSign(msg: ByteArray, secret: ByteArray, auxRand: ByteArray = ByteArray(32).also { rng.nextBytes(it) }): ByteArray {
        var d0 = BigInteger(1, secret)
        require(d0.signum() > 0 && d0 < N) { "bad secret key" }
        val pt = mul(d0, G)!!
        // Negates the key when its point has odd y, so it matches the even-y point that verifiers
        // lift from the x-only key.
        val d = if (pt.y.testBit(0)) N - d0 else d0
        val px = bytes32(pt.x)
        // Masks the key with hashed auxiliary randomness, then hashes it with the public x and the
        // message to make the nonce.
        val t = xor(bytes32(d), taggedHash("BIP0340/aux", auxRand))
        val rand = taggedHash("BIP0340/nonce", t, px, msg)
        var k0 = BigInteger(1, rand).mod(N)
        require(k0.signum() != 0) { "nonce is zero" }
        val r = mul(k0, G)!!
        // Negates the nonce when R has odd y, so the signature needs to carry only R's x.
        val k = if (r.y.testBit(0)) N - k0 else k0
        val rx = bytes32(r.x)
        val e = BigInteger(1, taggedHash("BIP0340/challenge", rx, px, msg)).mod(N)
        val s = (k + e * d).mod(N)
        return rx + bytes32(s)
    }

    fun schnorrVerify(msg: ByteArray, pubXOnly: ByteArray, sig: ByteArray): Boolean = try {
        // Wrong lengths, r or s out of range, an x with no curve point, or any exception all give
        // false.
        if (sig.size != 64 || pubXOnly.size != 32) false else {
            val pk = liftX(BigInteger(1, pubXOnly))
            val r = BigInteger(1, sig.copyOfRange(0, 32))
            val s = BigInteger(1, sig.copyOfRange(32, 64))
            if (r >= P || s >= N) false else {
                val e = BigInteger(1, taggedHash("BIP0340/challenge", sig.copyOfRange(0, 32), pubXOnly, msg)).mod(N)
                // Computes s·G − e·P as s·G + (N−e)·P. When e is 0, mul reduces N−e to zero and
                // returns null, and pointAdd then keeps only s·G.
                val ra = pointAdd(mul(s, G), mul(N - e, pk))
                if (ra == null) false else (!ra.y.testBit(0)) && ra.x == r
            }
        }
    } catch (t: Throwable) {
        false
    }

    private fun xor(a: ByteArray, b: ByteArray) = ByteArray(a.size) { ((a[it].toInt() xor b[it].toInt()) and 0xFF).toByte() }
    /**
     * Left-pads short values to 32 bytes, or drops BigInteger's extra leading sign byte. A value
     * with its top bit set encodes as 33 bytes starting with zero, and that first byte is removed.
     */
    fun bytes32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }
}
