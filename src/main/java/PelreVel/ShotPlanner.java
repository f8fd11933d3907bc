/*
 * Scores candidate shots for each object ball on the table, all in integer fixed-point with
 * fixedShift (8) fraction bits. evaluateShots fills shotsA with a direct shot at each of six
 * pocket offsets. evaluatePockets fills pocketShots with a one-cushion bank shot off each of four
 * cushions. sortShots then filters shotsA into shotsB by colour and orders it. Slots are laid out
 * as ball index minus one plus target number times ballCount, so one ball's entries sit ballCount
 * apart. checkPath is the shared path-versus-ball test, and it also bumps hit counters on shotsA
 * entries, so evaluateShots must run before those counters are read.
 */
package PelreVel;

public final class ShotPlanner {
    /**
     * Number of fraction bits in the fixed-point values; a product of two such values is shifted
     * right by this to rescale it.
     */
    private static int fixedShift = 8;
    /**
     * Object balls only: entry 0 of the ball array is the cue ball and gets no slots.
     */
    public static int ballCount = SnookerTable.ballCount - 1;
    /**
     * Direct-shot slots, ballCount per pocket for six pockets, filled by evaluateShots.
     */
    public ShotCandidate[] shotsA;
    /**
     * Filtered and sorted view of shotsA; accepted entries are the same objects as in shotsA, not
     * copies.
     */
    public ShotCandidate[] shotsB;
    public Vec3 scratchA;
    public Vec3 scratchB;
    public Vec3 scratchC;
    public Vec3 scratchD;
    public Vec3 collisionTmp;
    /**
     * Four fixed positions with x at ±(cushionX+3) and y at ±10, which evaluateShots treats as
     * obstacles on the object ball's path to the pocket.
     */
    public BallState[] cushions;
    /**
     * Bank-shot slots, ballCount per cushion for four cushions, sorted by score at the end of
     * evaluatePockets.
     */
    public ShotCandidate[] pocketShots;
    
    public ShotPlanner() {
        collisionTmp = new Vec3();
        initSlots();
    }
    
    private void initSlots() {
        scratchA = new Vec3();
        scratchB = new Vec3();
        scratchC = new Vec3();
        scratchD = new Vec3();
        cushions = new BallState[4];
        for (int i = 0; i < 4; i++) {
            cushions[i] = new BallState();
        }
        
        cushions[0].cuePos = new Vec3(-(TableConstants.cushionX + 3), -10, -3, true);
        cushions[1].cuePos = new Vec3(-(TableConstants.cushionX + 3), 10, -3, true);
        cushions[2].cuePos = new Vec3(TableConstants.cushionX + 3, -10, -3, true);
        cushions[3].cuePos = new Vec3(TableConstants.cushionX + 3, 10, -3, true);
        
        shotsA = new ShotCandidate[ballCount * 6];
        shotsB = new ShotCandidate[ballCount * 6];
        pocketShots = new ShotCandidate[ballCount * 4];
        
        // Ball i (0-based) and target j share slot i + j*ballCount; if ballCount were 10, ball 2
        // at target 3 would be slot 32.
        for (int i = 0; i < ballCount; i++) {
            for (int j = 0; j < 6; j++) {
                shotsA[i + j * ballCount] = new ShotCandidate();
                shotsB[i + j * ballCount] = new ShotCandidate();
                if (j < 4) {
                    pocketShots[i + j * ballCount] = new ShotCandidate();
                    // Bank slots start unusable, so balls that are never evaluated sort to the
                    // end.
                    pocketShots[i + j * ballCount].score = Integer.MAX_VALUE;
                }
            }
        }
    }
    
    /**
     * For every on-table ball i and pocket offset j, measures the ball-to-pocket and cue-to-aim
     * distances and the cut angle, checks the cue path for blockers, and stores a score in which
     * Integer.MAX_VALUE marks an unusable shot. The cushions parameter here is the ball array
     * (entry 0 is the cue ball) and hides the field of the same name, which is reached as
     * this.cushions. offsets needs at least six entries. Always returns 0.
     */
    final public int evaluateShots(Vec3[] offsets, BallState[] cushions) {
        for (int i = 1; i < cushions.length; i++) {
            if (cushions[i].onTable) {
                for (int j = 0; j < 6; j++) {
                    shotsA[(i - 1) + j * ballCount].valid = true;
                    shotsA[(i - 1) + j * ballCount].pocket = j;
                    shotsA[(i - 1) + j * ballCount].ballIndex = i;
                    shotsA[(i - 1) + j * ballCount].colour = cushions[i].colour;
                    
                    // Only x and y come from the offset; scratchA.z keeps whatever it held before.
                    this.scratchA.x = offsets[j].x;
                    this.scratchA.y = offsets[j].y;
                    
                    // scratchB runs from the object ball to the pocket offset.
                    scratchB.sub(this.scratchA, cushions[i].cuePos);
                    shotsA[(i - 1) + j * ballCount].ballDistance = scratchB.length();
                    
                    // aim point behind the object ball, on the side away from the pocket
                    scratchD = new Vec3(scratchB);
                    scratchD.normalize();
                    scratchD.scale(-1536);
                    scratchD.add(scratchD, cushions[i].cuePos);
                    // scratchC runs from the cue ball to the aim point; its length is how far the
                    // cue ball travels before contact.
                    scratchC.sub(scratchD, cushions[0].cuePos);
                    shotsA[(i - 1) + j * ballCount].cueDistance = scratchC.length();
                    
                    // Unnormalised copy, scaled below to give the step between the extra sample
                    // points on the cue path.
                    Vec3 additionalC = new Vec3(scratchC);
                    scratchC.normalize();
                    shotsA[(i - 1) + j * ballCount].direction[0] = scratchC.x;
                    shotsA[(i - 1) + j * ballCount].direction[1] = scratchC.y;
                    
                    scratchB.normalize();
                    // Dot product of the two unit directions, showing how closely the cue line
                    // matches the ball-to-pocket line; the score needs angle >> 2 to be above
                    // zero.
                    int angle = Vec3.dot(scratchC, scratchB);
                    shotsA[(i - 1) + j * ballCount].angle = angle;

                    int blockingCount = 0;
                    Vec3 scratchE = new Vec3();
                    Vec3 scratchF = new Vec3();
                    additionalC.scale(64);
                    
                    // Each other on-table ball is tested against the cue path from the cue ball
                    // and from three further points stepped by additionalC, each limited to that
                    // point's distance from the object ball. The first hit counts a blocker, runs
                    // a path test from the object ball (which adds to ballPathHits) and ends the
                    // whole scan, so blockingCount is only ever 0 or 1.
                    for (int k = 1; k < cushions.length; k++) {
                        if (k != i && cushions[k].onTable) {
                            if (checkPath(cushions[0].cuePos, scratchC, cushions[k].cuePos, shotsA[(i - 1) + j * ballCount].cueDistance, i - 1, j, true)) {
                                blockingCount++;
                                checkPath(cushions[i].cuePos, scratchB, cushions[k].cuePos, scratchB.length(), i - 1, j, false);
                                break;
                            }
                            
                            scratchE.add(cushions[0].cuePos, additionalC);
                            scratchF.sub(cushions[i].cuePos, scratchE);
                            if (checkPath(scratchE, scratchC, cushions[k].cuePos, scratchF.length(), i - 1, j, true)) {
                                blockingCount++;
                                checkPath(cushions[i].cuePos, scratchB, cushions[k].cuePos, scratchB.length(), i - 1, j, false);
                                break;
                            }
                            
                            scratchE.add(additionalC);
                            scratchF.sub(cushions[i].cuePos, scratchE);
                            if (checkPath(scratchE, scratchC, cushions[k].cuePos, scratchF.length(), i - 1, j, true)) {
                                blockingCount++;
                                checkPath(cushions[i].cuePos, scratchB, cushions[k].cuePos, scratchB.length(), i - 1, j, false);
                                break;
                            }
                            
                            scratchE.add(additionalC);
                            scratchF.sub(cushions[i].cuePos, scratchE);
                            if (checkPath(scratchE, scratchC, cushions[k].cuePos, scratchF.length(), i - 1, j, true)) {
                                blockingCount++;
                                checkPath(cushions[i].cuePos, scratchB, cushions[k].cuePos, scratchB.length(), i - 1, j, false);
                                break;
                            }
                        }
                    }
                    
                    // Score inputs are ballDistance/64, cueDistance/256, angle/4 and the recorded
                    // object-ball path hits; for example 6400, 25600, 200 and no hits give
                    // 100*100/50 = 200.
                    long term1 = (long)shotsA[(i - 1) + j * ballCount].ballDistance >> 6;
                    long term2 = (long)shotsA[(i - 1) + j * ballCount].cueDistance >> 8;
                    long term3 = (long)shotsA[(i - 1) + j * ballCount].angle >> 2;
                    long term4 = shotsA[(i - 1) + j * ballCount].ballPathHits;
                    
                    // A blocked cue path or a non-positive angle term makes the shot unusable; the
                    // angle term is also the divisor, so this guard keeps it from being zero.
                    if (term3 > 0L && blockingCount == 0) {
                        shotsA[(i - 1) + j * ballCount].score = (int)(term1 * term2 / term3 + term4 * 1000L);
                    } else {
                        shotsA[(i - 1) + j * ballCount].score = Integer.MAX_VALUE;
                    }
                    
                    // Any of the four fixed positions in this.cushions lying on the object ball's
                    // path, at any distance, overrides the score; these calls also add to
                    // ballPathHits, but only after the score was set.
                    for (int l = 0; l < 4; l++) {
                        if (checkPath(cushions[i].cuePos, scratchB, this.cushions[l].cuePos, scratchB.length(), i - 1, j, false)) {
                            shotsA[(i - 1) + j * ballCount].score = Integer.MAX_VALUE;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Fills pocketShots with one-cushion bank shots for each on-table ball and cushion j, then
     * sorts them in ascending score order. ballType selects the balls: -1 means any colour except
     * 16711680, 16711680 means only that colour, and any other value means only that exact colour.
     * Skipped and off-table balls get Integer.MAX_VALUE. Evaluated shots score 0 when clear,
     * 2147483646 when blocked, or Integer.MAX_VALUE when unusable.
     */
    final public void evaluatePockets(BallState[] cushions, int ballType) {
        Vec3 cueToHit = new Vec3();
        Vec3 hitToBall = new Vec3();
        Vec3 scratchC = new Vec3();
        Vec3 hit = new Vec3();
        Vec3 localB = new Vec3();
        Vec3 scratchE = new Vec3();
        // Set for the current cushion when the contact point's y lies within
        // ±SnookerTable.pocketGap.
        int sidePocketBlocked = 0;
        
        for (int i = 1; i < cushions.length; i++) {
            if (cushions[i].onTable) {
                for (int j = 0; j < 4; j++) {
                    if (ballType == -1 && cushions[i].colour == 16711680) {
                        pocketShots[(i - 1) + j * ballCount].score = Integer.MAX_VALUE;
                    } else if (ballType == 16711680 && cushions[i].colour != 16711680) {
                        pocketShots[(i - 1) + j * ballCount].score = Integer.MAX_VALUE;
                    } else if (ballType != -1 && cushions[i].colour != ballType) {
                        pocketShots[(i - 1) + j * ballCount].score = Integer.MAX_VALUE;
                    } else {
                        sidePocketBlocked = 0;
                        // mirror the ball in cushion j and find where the line from the cue ball meets that cushion
                        switch (j) {
                            case 0:
                                // The ball's y is mirrored in the line y = cushionY<<8: with that
                                // line at 1000 and the ball at 600, the difference of 400 puts the
                                // image at 1400.
                                int topLeftDiff = (TableConstants.cushionY << fixedShift) - cushions[i].cuePos.y;
                                scratchC.x = cushions[i].cuePos.x;
                                scratchC.y = (TableConstants.cushionY << fixedShift) + topLeftDiff;
                                scratchC.z = -768;
                                localB.set(-TableConstants.cushionX, TableConstants.cushionY, -3);
                                scratchE.set(TableConstants.cushionX, TableConstants.cushionY, -3);
                                // hit is where the line from the cue ball toward the mirror image
                                // crosses the cushion line from localB to scratchE.
                                hit = intersect(cushions[0].cuePos, scratchC, localB, scratchE);
                                break;
                            case 1:
                                int bottomLeftDiff = -(TableConstants.cushionY << fixedShift) - cushions[i].cuePos.y;
                                scratchC.x = cushions[i].cuePos.x;
                                scratchC.y = -(TableConstants.cushionY << fixedShift) + bottomLeftDiff;
                                scratchC.z = -768;
                                localB.set(-TableConstants.cushionX, -TableConstants.cushionY, -3);
                                scratchE.set(TableConstants.cushionX, -TableConstants.cushionY, -3);
                                hit = intersect(cushions[0].cuePos, scratchC, localB, scratchE);
                                break;
                            case 2:
                                // Same mirroring, but in x about cushionX<<8, with the image on
                                // the far side of that line.
                                int topRightDiff = (TableConstants.cushionX << fixedShift) - cushions[i].cuePos.x;
                                scratchC.x = (TableConstants.cushionX << fixedShift) + topRightDiff;
                                scratchC.y = cushions[i].cuePos.y;
                                scratchC.z = -768;
                                localB.set(TableConstants.cushionX, TableConstants.cushionY, -3);
                                scratchE.set(TableConstants.cushionX, -TableConstants.cushionY, -3);
                                hit = intersect(cushions[0].cuePos, scratchC, localB, scratchE);
                                // A contact point within ±pocketGap of the centre in y makes this
                                // bank unusable.
                                if ((hit.y > -SnookerTable.pocketGap && hit.y < SnookerTable.pocketGap) || 
                                    (hit.y > -SnookerTable.pocketGap && hit.y < SnookerTable.pocketGap)) {
                                    sidePocketBlocked = 1;
                                }
                                break;
                            case 3:
                                int bottomRightDiff = -(TableConstants.cushionX << fixedShift) - cushions[i].cuePos.x;
                                scratchC.x = -(TableConstants.cushionX << fixedShift) + bottomRightDiff;
                                scratchC.y = cushions[i].cuePos.y;
                                scratchC.z = -768;
                                localB.set(-TableConstants.cushionX, TableConstants.cushionY, -3);
                                scratchE.set(-TableConstants.cushionX, -TableConstants.cushionY, -3);
                                hit = intersect(cushions[0].cuePos, scratchC, localB, scratchE);
                                if ((hit.y > -SnookerTable.pocketGap && hit.y < SnookerTable.pocketGap) || 
                                    (hit.y > -SnookerTable.pocketGap && hit.y < SnookerTable.pocketGap) || 
                                    (hit.y == 0 && hit.x == 0)) {
                                    sidePocketBlocked = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        
                        // Cue-to-contact and contact-to-ball distances; the stored aim direction
                        // is the cue-to-contact vector flattened to z = 0 and normalised.
                        cueToHit.sub(hit, cushions[0].cuePos);
                        pocketShots[(i - 1) + j * ballCount].cueDistance = cueToHit.length();
                        
                        hitToBall.sub(cushions[i].cuePos, hit);
                        pocketShots[(i - 1) + j * ballCount].ballDistance = hitToBall.length();
                        
                        // Unnormalised copy kept so the second path test can be limited to the
                        // contact-to-ball distance.
                        Vec3 hitToBallCopy = new Vec3(hitToBall);
                        Vec3 cueToHit2D = new Vec3(cueToHit);
                        cueToHit2D.z = 0;
                        cueToHit2D.normalize();
                        
                        pocketShots[(i - 1) + j * ballCount].direction[0] = cueToHit2D.x;
                        pocketShots[(i - 1) + j * ballCount].direction[1] = cueToHit2D.y;
                        
                        hitToBall.z = 0;
                        hitToBall.normalize();
                        
                        int blockingCount = 0;
                        
                        for (int k = 1; k < cushions.length; k++) {
                            if (k != i && cushions[k].onTable) {
                                // Cue leg: with isPocket false the maxDistance of 0 is ignored, so
                                // any ball ahead on the line counts; a ballIndex of -1 leaves
                                // shotsA's counters untouched.
                                if (checkPath(cushions[0].cuePos, cueToHit2D, cushions[k].cuePos, 0, -1, 0, false)) {
                                    blockingCount++;
                                }
                                
                                // Rebound leg from the contact point counts only balls nearer than
                                // the object ball.
                                if (checkPath(hit, hitToBall, cushions[k].cuePos, hitToBallCopy.length(), -1, 0, true)) {
                                    blockingCount++;
                                }
                            }
                        }
                        
                        if (sidePocketBlocked != 0) {
                            pocketShots[(i - 1) + j * ballCount].score = Integer.MAX_VALUE;
                        } else if (blockingCount > 0 && sidePocketBlocked == 0) {
                            pocketShots[(i - 1) + j * ballCount].score = 2147483646;
                        } else {
                            pocketShots[(i - 1) + j * ballCount].score = 0;
                        }
                    }
                }
            } else {
                // A ball off the table has no bank shot off any of the four cushions.
                for (int k = 0; k < 4; k++) {
                    pocketShots[(i - 1) + k * ballCount].score = Integer.MAX_VALUE;
                }
            }
        }
        
        // Sorts every slot, including those left from earlier calls, into ascending score order.
        heapSort(pocketShots, pocketShots.length);
    }
    
    /**
     * Copies into shotsB each shotsA entry that has a positive angle, is valid, and has a colour
     * matching ballType (for -1, any colour but 16711680); rejected slots get a fresh
     * ShotCandidate. A bubble sort then leaves shotsB in non-increasing score order, highest
     * first. It reads shotsA as evaluateShots left it, so run that first.
     */
    final public void sortShots(int ballType) {
        for (int i = 0; i < shotsA.length; i++) {
            if (ballType != -1) {
                if (shotsA[i].angle > 0 && shotsA[i].valid && shotsA[i].colour == ballType) {
                    shotsB[i] = shotsA[i];
                } else {
                    shotsB[i] = new ShotCandidate();
                }
            } else if (shotsA[i].angle > 0 && shotsA[i].valid && shotsA[i].colour != 16711680) {
                shotsB[i] = shotsA[i];
            } else {
                shotsB[i] = new ShotCandidate();
            }
        }
        
        for (int j = 0; j < shotsB.length - 1; j++) {
            for (int i = 0; i < shotsB.length - 1 - j; i++) {
                if (shotsB[i].score < shotsB[i + 1].score) {
                    ShotCandidate temp = shotsB[i];
                    shotsB[i] = shotsB[i + 1];
                    shotsB[i + 1] = temp;
                }
            }
        }
    }
    
    // tests whether a ball at targetPos lies in the way of a path from startPos along direction
    // (and counts the hit on shotsA's candidate for ballIndex and pocket type, unless ballIndex is -1)
    private boolean checkPath(Vec3 startPos, Vec3 direction, Vec3 targetPos, int maxDistance, int ballIndex, int type, boolean isPocket) {
        // collisionTmp points from the target to the start, and bSquared is its squared length
        // minus the fixed 12656; a non-negative discriminant below means the line passes close
        // enough to targetPos.
        collisionTmp.sub(startPos, targetPos);
        int bSquared = Vec3.dot(collisionTmp, collisionTmp) - 12656;
        int projection = Vec3.dot(collisionTmp, direction);
        
        // A positive projection means direction points away from targetPos, so a ball behind the
        // start is never reported.
        if (projection > 0) {
            return false;
        }
        
        // The squared projection is rescaled by fixedShift; for example, a projection of -512
        // gives 512*512>>8 = 1024.
        int distSquared = (int) ((long) projection * projection >> fixedShift);
        int discriminant = distSquared - bSquared;
        if (discriminant < 0) {
            return false;
        }
        
        // Distance along direction to first contact, clamped to 0 when the start already overlaps
        // the target.
        int distance = -projection - Vec3.sqrt(discriminant);
        if (distance < 0) {
            distance = 0;
        }
        
        // Only with isPocket true is the hit limited by maxDistance and counted by lowering
        // cuePathHits; otherwise any hit ahead counts and raises ballPathHits. Both counters live
        // in shotsA slot ballIndex + type*ballCount, and this class does not reset them.
        if (isPocket) {
            if (distance > maxDistance) {
                return false;
            }
            if (ballIndex != -1) {
                shotsA[ballIndex + type * ballCount].cuePathHits--;
            }
        } else if (ballIndex != -1) {
            shotsA[ballIndex + type * ballCount].ballPathHits++;
        }
        
        return true;
    }
    
    /**
     * Marks every slot unusable and clears its state; distances, directions and hit counters keep
     * their values.
     */
    public static void resetShots(ShotCandidate[] shots) {
        for (int i = 0; i < shots.length; i++) {
            shots[i].score = Integer.MAX_VALUE;
            shots[i].state = 0;
        }
    }
    
    // intersection of line v1-v2 with line v3-v4 in the table plane
    private static Vec3 intersect(Vec3 v1, Vec3 v2, Vec3 v3, Vec3 v4) {
        Vec3 result = new Vec3();
        // factor is the fraction of the way from v1 to v2, carried with fixedShift fraction bits
        // because the denominator was shifted down. For v1=(0,0), v2=(512,0), v3=(256,-100) and
        // v4=(256,100), the denominator is 400, the numerator 51200 and the factor 128 (one half),
        // giving the point (256,0).
        long denominator = (((long)(v4.y - v3.y) * (v2.x - v1.x)) >> fixedShift) - 
                          (((long)(v4.x - v3.x) * (v2.y - v1.y)) >> fixedShift);
        long numerator = (long)(v4.x - v3.x) * (v1.y - v3.y) - 
                         (long)(v4.y - v3.y) * (v1.x - v3.x);
        
        long factor;
        try {
            // Parallel lines make the denominator zero; the caught exception leaves factor at 0,
            // so the result is v1's x and y.
            factor = numerator / denominator;
        } catch (ArithmeticException ex) {
            factor = 0;
        }
        
        long xNum = v1.x + ((factor * (v2.x - v1.x)) >> fixedShift);
        long yNum = v1.y + ((factor * (v2.y - v1.y)) >> fixedShift);
        
        // Only x and y are set; z stays as the new Vec3 left it.
        result.x = (int)xNum;
        result.y = (int)yNum;
        return result;
    }
    
    private static void swap(ShotCandidate[] array, int a, int b) {
        ShotCandidate temp = array[a];
        array[a] = array[b];
        array[b] = temp;
    }
    
    /**
     * Max-heap sift on score, where size is the last valid index (inclusive), not a count; setting
     * maxIndex past size ends the loop once the parent is no smaller than its larger child.
     */
    private void siftDown(ShotCandidate[] array, int index, int size) {
        int maxIndex = 2 * index + 1;
        while (maxIndex <= size) {
            if (maxIndex < size && array[maxIndex].score < array[maxIndex + 1].score) {
                maxIndex++;
            }
            if (array[index].score < array[maxIndex].score) {
                swap(array, index, maxIndex);
                index = maxIndex;
                maxIndex = 2 * index + 1;
            } else {
                maxIndex = size + 1;
            }
        }
    }
    
    /**
     * Builds a max-heap, then moves the largest remaining score to the back each round, leaving
     * the array in ascending score order. The loop stops with two elements left, which the final
     * comparison orders, so size must be at least 2 because array[1] is read.
     */
    private void heapSort(ShotCandidate[] array, int size) {
        for (int i = (size / 2) - 1; i >= 0; i--) {
            siftDown(array, i, size - 1);
        }
        
        for (int i = size - 1; i > 1; i--) {
            swap(array, 0, i);
            siftDown(array, 0, i - 1);
        }
        
        if (array[0].score > array[1].score) {
            swap(array, 0, 1);
        }
    }
}
