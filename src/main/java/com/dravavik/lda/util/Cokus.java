package com.dravavik.lda.util;

public class Cokus {

    /* Period parameters */
    public static int N = 624;
    public static int M = 397;
    public static long K = 0x9908b0dfL; /* constant vector a */

    /**
     * Seeding fills all N+1 slots, indices 0 through N.
     */
    static long state[] = new long[N+1]; /* state vector + 1 extra */

    static int next; /* next random value is computed from here */
    static int left = -1; /* can *next++ this many times before reloading */

    public static long hiBit(long u){return u & 0x80000000L;} /* mask all but highest   bit of u */

    public static long loBit(long u){return u & 0x00000001L;} /* mask all but lowest    bit of u */

    public static long loBits(long u){return u & 0x7fffffffL;} /* mask the highest   bit of u */

    public static long mixBits(long u, long v){return hiBit(u) | loBits(v);} /* move hi bit of u to hi bit of v */


    /**
     * Initialize the generator from a seed
     * @param seed the seed
     */
    public static void cokusseed(int seed)
    {
        // Forces the seed odd and keeps it within 32 bits, as every state word is.
        long x = (seed | 1) & 0xFFFFFFFFL;
        int i = 0;
        // Zero makes the next cokusrand call reload the state before returning anything.
        left = 0;
        state[i] = x;
        int j = N;

        for (; j > 0; --j) {
            // Each word is the previous one times 69069, truncated to 32 bits.
            state[++i] = (x *= 69069L) & 0xFFFFFFFFL;
        }
    }

    /**
     * Reload the generator when it runs out.
     * @return the next tempered random value
     */
    public static int cokusreload()
    {
        int p0  = 0, p2 = 2, pM = M;
        long s0, s1;
        int j;
        if(left < -1) cokusseed(4357); /// auto init to 4357 if uninitialized
        // The reload returns the value for index 0 itself, leaving N-1 more values to serve from
        // index 1.
        left = N-1;
        next = 1;
        s0 = state[0];
        s1 = state[1];
        j = N - M + 1;
        // Runs N-M times over indices 0..N-M-1. The second loop covers the next M-1 indices, and
        // the final step fills index N-1 using state[0].
        while(--j != 0) {
            state[p0++] = state[pM++] ^ (mixBits(s0, s1) >> 1) ^ (loBit(s1) != 0 ? K : 0x0L);
            s0 = s1;
            s1 = state[p2++];
        }
        for (pM = 0, j = M; --j != 0; s0 = s1, s1 = state[p2++]) {
            state[p0++] = state[pM++] ^ (mixBits(s0, s1) >> 1) ^ (loBit(s1) != 0 ? K : 0x0L);
        }

        s1 = state[0];
        state[p0] = state[pM] ^ (mixBits(s0, s1) >> 1) ^ (loBit(s1) != 0 ? K : 0x0L);
        // Applies the same tempering as cokusrand. The masks keep results within 32 bits.
        s1 ^= (s1 >> 11);
        s1 ^= (s1 << 7) & 0x9d2c5680L;
        s1 ^= (s1 << 15) & 0xefc60000L;
        return (int) (s1 ^ (s1 >> 18));

    }

    /**
     * generate a random 32-bit value
     * @return the random value
     */
    public static int cokusrand()
    {
        if(--left <  0) return(cokusreload());
        long y = state[next++];
        y ^= (y >> 11);
        y ^= (y << 7) & 0x9d2c5680L;
        y ^= (y << 15) & 0xefc60000L;
        return (int) (y ^ (y >> 18));
    }

    public static void main(String[] args) {
        int seed = 4357;
        cokusseed(seed);
        for(int i=0; i<50; i++){
            int random = cokusrand();
            // The int result is signed, so masking shows it as unsigned.
            System.out.println(random&0xffffffffl);
        }

        System.out.println(System.getProperty("java.library.path"));
    }
}
