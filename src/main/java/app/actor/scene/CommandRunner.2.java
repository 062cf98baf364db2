package app.actor.scene;
import app.scene.node.FloatConfig;
import app.scene.node.NameIndex;
import app.scene.geom.Box;
import app.scene.geom.Vec3;
import app.scene.resolve.AttributeKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Computes, for each actor in the scene, which other actors overlap it and on which side they lie,
 * then clears its own velocityY/lastY, lastX or targetX where the sorted neighbor lists show it is
 * blocked. All neighbor maps and lists on an actor are rebuilt from scratch on every call.
 */
class CommandRunner {
    /**
     * Resolves the overlapping neighbors of every actor and stops its motion where it is blocked.
     *
     * @param effScene The scene
     * @param keys     The shared keys
     */
    private static void resolveNeighbors(
            final ActorScene effScene,
            final AttributeKeys keys) {
        // Neighbor links: find which actors overlap this one horizontally, vertically and in
        // depth, split by the near/far edge of the resolved side, then order each group by the
        // object's bounding boxes.
        for (String packageName : effScene.getActorInfos().keySet()) {
            FloatConfig actorInfo = effScene.findActorInfo(packageName);

            // Every result collection is cleared first so entries from the previous pass never
            // survive; later steps add to them without checking for stale data.
            actorInfo.idIndexMap.clear();
            actorInfo.intListMapA.clear();

            actorInfo.itemsA.clear();
            actorInfo.itemsC.clear();
            actorInfo.itemsE.clear();

            actorInfo.itemsB.clear();
            actorInfo.itemsD.clear();
            actorInfo.itemsF.clear();

            // intListMapB and intListMapC record which item stopped vertical motion; step 6 reads
            // intListMapB as "resting on something", so it must be emptied here before step 5
            // fills it again.
            actorInfo.intListMapB.clear();
            actorInfo.intListMapC.clear();

            // Defaults match the "src.right" case: left extent from maxScale, right from minScale,
            // near depth from minAlpha, far depth from minRotation.
            float baseLeftX = actorInfo.maxScale;
            float baseRightX = actorInfo.minScale;
            float baseLeftZ = actorInfo.minAlpha;
            float baseRightZ = actorInfo.minRotation;

            // Full width of the actor, taken before the side swap.
            float baseWidthX = baseRightX + baseLeftX;

            float baseCenterX = actorInfo.posX;
            float baseCenterY = actorInfo.posY;
            float baseCenterZ = actorInfo.posZ;
            // The top of the actor is posY minus minSpeed and the bottom is posY plus maxRotation,
            // so larger Y is lower; for example posY 10, minSpeed 3, maxRotation 5 gives top 7 and
            // bottom 15.
            float xPadding = actorInfo.minSpeed;
            float yPadding = actorInfo.maxRotation;

            // Edges come from the center plus or minus each extent; for example posX 100, left 20,
            // right 30 gives 80 and 130.
            float sideLeftX = baseCenterX - baseLeftX;
            float sideRightX = baseCenterX + baseRightX;
            float sideLeftZ = baseCenterZ - baseLeftZ;
            float sideRightZ = baseCenterZ + baseRightZ;

            // Vertical bounds.
            float sideTopY = baseCenterY - xPadding;
            float sideBottomY = baseCenterY + yPadding;

            // Swap the extents according to the resolved side.
            String side = keys.keyAt(ActorTransforms.pickSide(actorInfo.edgeMode, keys));
            // The "src.left" case mirrors the X and Z extents; any other key keeps the defaults
            // set above. Y has no side-dependent swap.
            switch (side) {
                case "src.left" -> {
                    baseLeftX = actorInfo.minScale;
                    baseRightX = actorInfo.maxScale;
                    baseLeftZ = actorInfo.minRotation;
                    baseRightZ = actorInfo.minAlpha;

                    sideLeftX = baseCenterX - baseLeftX;
                    sideRightX = baseCenterX + baseRightX;
                    sideLeftZ = baseCenterZ - baseLeftZ;
                    sideRightZ = baseCenterZ + baseRightZ;
                }
                case "src.right" -> {
                    baseLeftX = actorInfo.maxScale;
                    baseRightX = actorInfo.minScale;
                    baseLeftZ = actorInfo.minAlpha;
                    baseRightZ = actorInfo.minRotation;

                    sideLeftX = baseCenterX - baseLeftX;
                    sideRightX = baseCenterX + baseRightX;
                    sideLeftZ = baseCenterZ - baseLeftZ;
                    sideRightZ = baseCenterZ + baseRightZ;
                }
            }

            // 1. Find the depth-overlapping actors (with their gesture-target indices).
            for (String actorName : effScene.getActorInfos().keySet()) {
                // An actor never counts as its own neighbor.
                if (packageName.equals(actorName)) {
                    continue; // Handle only the different item case.
                }

                FloatConfig compareInfo = effScene.findActorInfo(actorName);

                float compareLeftZ = compareInfo.minAlpha;
                float compareRightZ = compareInfo.minRotation;
                float compareCenterZ = compareInfo.posZ;

                String compareSide = keys.keyAt(ActorTransforms.pickSide(compareInfo.edgeMode, keys));
                switch (compareSide) {
                    case "src.left" -> {
                        compareLeftZ = compareInfo.minRotation;
                        compareRightZ = compareInfo.minAlpha;
                    }
                    case "src.right" -> {
                        compareLeftZ = compareInfo.minAlpha;
                        compareRightZ = compareInfo.minRotation;
                    }
                }

                float compareNearZ = compareCenterZ - compareLeftZ;
                float compareFarZ = compareCenterZ + compareRightZ;

                // Overlap lists hold gesture-target indices, with -1 standing for the whole
                // object. A null list means nothing overlaps on this axis yet, and such a list is
                // only created when at least one index is added.
                ArrayList<Integer> zOverlapIndexes = null;

                // Whole object Z overlap
                if (sideLeftZ <= compareFarZ && sideRightZ >= compareNearZ) {
                    zOverlapIndexes = new ArrayList<>();
                    if (!zOverlapIndexes.contains(-1)) {
                        zOverlapIndexes.add(-1);
                    }
                }

                // Gesture Z overlap
                for (int i = 0; i < compareInfo.gestureTargets.size(); i++) {
                    Box gesture = compareInfo.gestureTargets.get(i);

                    if (!(sideLeftZ <= gesture.maxZ && sideRightZ >= gesture.minZ)) {
                        continue;   // Not intersect
                    }

                    if (zOverlapIndexes == null) {
                        zOverlapIndexes = new ArrayList<>();
                    }

                    if (!zOverlapIndexes.contains(i)) {
                        zOverlapIndexes.add(i);
                    }
                }

                // Each axis narrows the index set of the one before it: depth first, then X, then
                // Y. An actor stays a neighbor only if at least one index survives all three.
                if (zOverlapIndexes == null || zOverlapIndexes.size() <= 0) {
                    continue;   // No depth-overlapping items
                }

                // 2. Find the horizontally-overlapping actors from the z-overlap set.
                float compareMinX = compareInfo.maxScale;
                float compareMaxX = compareInfo.minScale;
                float compareCenterX = compareInfo.posX;

                // The compared actor's side is looked up again here; it is the same lookup as for
                // its Z extents.
                String compareSideX = keys.keyAt(ActorTransforms.pickSide(compareInfo.edgeMode, keys));
                switch (compareSideX) {
                    case "src.left" -> {
                        compareMinX = compareInfo.minScale;
                        compareMaxX = compareInfo.maxScale;
                    }
                    case "src.right" -> {
                        compareMinX = compareInfo.maxScale;
                        compareMaxX = compareInfo.minScale;
                    }
                }

                float compareLeftX = compareCenterX - compareMinX;
                float compareRightX = compareCenterX + compareMaxX;

                ArrayList<Integer> xOverlapIndexes = null;

                // 2.1. Check only whole object X overlap by default.
                for (int zIndex : zOverlapIndexes) {
                    // A -1 entry is checked against the whole object's X span only and never
                    // indexes gestureTargets.
                    if (zIndex == -1) {
                        if (sideLeftX <= compareRightX && sideRightX >= compareLeftX) {
                            if (xOverlapIndexes == null) {
                                xOverlapIndexes = new ArrayList<>();
                            }

                            if (!xOverlapIndexes.contains(-1)) {
                                xOverlapIndexes.add(-1);
                            }
                        }

                        continue;
                    }

                    // 2.2. Check gesture X overlap
                    Box gesture = compareInfo.gestureTargets.get(zIndex);

                    if (!(sideLeftX <= gesture.maxX && sideRightX >= gesture.minX)) {
                        continue;   // Not intersect
                    }

                    if (xOverlapIndexes == null) {
                        xOverlapIndexes = new ArrayList<>();
                    }

                    if (!xOverlapIndexes.contains(zIndex)) {
                        xOverlapIndexes.add(zIndex);
                    }
                }

                if (xOverlapIndexes == null || xOverlapIndexes.size() <= 0) {
                    continue;   // No horizontally-overlapping items
                }

                // 3. Find the vertically-overlapping actors from the x-overlap set.
                float compareTopY = compareInfo.posY - compareInfo.minSpeed;
                float compareBottomY = compareInfo.posY + compareInfo.maxRotation;

                ArrayList<Integer> yOverlapIndexes = null;

                // 3.1. Check only whole object Y overlap by default.
                for (int xIndex : xOverlapIndexes) {
                    if (xIndex == -1) {
                        if (sideTopY <= compareBottomY && sideBottomY >= compareTopY) {
                            if (yOverlapIndexes == null) {
                                yOverlapIndexes = new ArrayList<>();
                            }

                            if (!yOverlapIndexes.contains(-1)) {
                                yOverlapIndexes.add(-1);
                            }
                        }

                        continue;
                    }

                    // 3.2. Check gesture Y overlap
                    Box gesture = compareInfo.gestureTargets.get(xIndex);

                    if (!(sideTopY <= gesture.maxY && sideBottomY >= gesture.minY)) {
                        continue;   // Not intersect
                    }

                    if (yOverlapIndexes == null) {
                        yOverlapIndexes = new ArrayList<>();
                    }

                    if (!yOverlapIndexes.contains(xIndex)) {
                        yOverlapIndexes.add(xIndex);
                    }
                }

                if (yOverlapIndexes == null || yOverlapIndexes.size() <= 0) {
                    continue;   // No vertically-overlapping items
                }

                // Add the actor and its gesture-target indices to the overlap map.
                actorInfo.idIndexMap.put(compareInfo.packageName, yOverlapIndexes);

                // 4. Add the overlap entry to the clickable-neighbor list.
                if (compareInfo.enableClick) {
                    actorInfo.intListMapA.put(compareInfo.packageName, yOverlapIndexes);
                }
            }

            // Compute neighbor relationships on X/Y/Z axes for clickable neighbors.
            for (String packageName2 : actorInfo.intListMapA.keySet()) {
                FloatConfig compareInfo2 = effScene.findActorInfo(packageName2);

                ArrayList<Integer> gestureIndexes = actorInfo.intListMapA.get(packageName2);

                float compareLeftZ = compareInfo2.minAlpha;
                float compareRightZ = compareInfo2.minRotation;
                float compareCenterZ = compareInfo2.posZ;

                float compareMinX = compareInfo2.maxScale;
                float compareMaxX = compareInfo2.minScale;
                float compareCenterX = compareInfo2.posX;

                float compareTopY = compareInfo2.posY - compareInfo2.minSpeed;
                float compareBottomY = compareInfo2.posY + compareInfo2.maxRotation;

                String compareSide = keys.keyAt(ActorTransforms.pickSide(compareInfo2.edgeMode, keys));
                switch (compareSide) {
                    case "src.left" -> {
                        compareLeftZ = compareInfo2.minRotation;
                        compareRightZ = compareInfo2.minAlpha;

                        compareMinX = compareInfo2.minScale;
                        compareMaxX = compareInfo2.maxScale;
                    }
                    case "src.right" -> {
                        compareLeftZ = compareInfo2.minAlpha;
                        compareRightZ = compareInfo2.minRotation;

                        compareMinX = compareInfo2.maxScale;
                        compareMaxX = compareInfo2.minScale;
                    }
                }

                float compareNearZ = compareCenterZ - compareLeftZ;
                float compareFarZ = compareCenterZ + compareRightZ;

                float compareLeftX = compareCenterX - compareMinX;
                float compareRightX = compareCenterX + compareMaxX;

                // Nearest neighbors for each axis
                for (int gestureIndex : gestureIndexes) {
                    // Check only the whole object
                    if (gestureIndex == -1) {
                        if (sideLeftZ <= compareFarZ && sideRightZ >= compareNearZ) {
                            // A neighbor is put on one side only when it lies fully beyond this
                            // actor's midpoint. One that spans the midpoint goes into neither
                            // list; for example an actor from 0 to 10 has its midpoint at 5, so an
                            // item ending at 4 is on the near side and one from 3 to 8 is on
                            // neither.
                            float middleZ = Math.abs(sideRightZ - sideLeftZ) / 2.0f + sideLeftZ;
                            if (compareFarZ <= middleZ) {
                                actorInfo.itemsF.add(new NameIndex(packageName2, gestureIndex));
                            }

                            if (compareNearZ >= middleZ) {
                                actorInfo.itemsE.add(new NameIndex(packageName2, gestureIndex));
                            }
                        }

                        if (sideLeftX <= compareRightX && sideRightX >= compareLeftX) {
                            float middleX = Math.abs(sideRightX - sideLeftX) / 2.0f + sideLeftX;
                            if (compareRightX <= middleX) {
                                actorInfo.itemsB.add(new NameIndex(packageName2, gestureIndex));
                            }

                            if (compareLeftX >= middleX) {
                                actorInfo.itemsA.add(new NameIndex(packageName2, gestureIndex));
                            }
                        }

                        if (sideTopY <= compareBottomY && sideBottomY >= compareTopY) {
                            float middleY = Math.abs(sideBottomY - sideTopY) / 2.0f + sideTopY;
                            if (compareBottomY <= middleY) {
                                actorInfo.itemsD.add(new NameIndex(packageName2, gestureIndex));
                            }

                            if (compareTopY >= middleY) {
                                actorInfo.itemsC.add(new NameIndex(packageName2, gestureIndex));
                            }
                        }

                        continue;
                    }

                    // Check gesture neighbor only
                    Box gesture = compareInfo2.gestureTargets.get(gestureIndex);

                    if (sideLeftZ <= gesture.maxZ && sideRightZ >= gesture.minZ) {
                        float middleZ = Math.abs(sideRightZ - sideLeftZ) / 2.0f + sideLeftZ;
                        if (gesture.maxZ <= middleZ) {
                            actorInfo.itemsF.add(new NameIndex(packageName2, gestureIndex));
                        }

                        if (gesture.minZ >= middleZ) {
                            actorInfo.itemsE.add(new NameIndex(packageName2, gestureIndex));
                        }
                    }

                    if (sideLeftX <= gesture.maxX && sideRightX >= gesture.minX) {
                        float middleX = Math.abs(sideRightX - sideLeftX) / 2.0f + sideLeftX;
                        if (gesture.maxX <= middleX) {
                            actorInfo.itemsB.add(new NameIndex(packageName2, gestureIndex));
                        }

                        if (gesture.minX >= middleX) {
                            actorInfo.itemsA.add(new NameIndex(packageName2, gestureIndex));
                        }
                    }

                    if (sideTopY <= gesture.maxY && sideBottomY >= gesture.minY) {
                        float middleY = Math.abs(sideBottomY - sideTopY) / 2.0f + sideTopY;
                        if (gesture.maxY <= middleY) {
                            actorInfo.itemsD.add(new NameIndex(packageName2, gestureIndex));
                        }

                        if (gesture.minY >= middleY) {
                            actorInfo.itemsC.add(new NameIndex(packageName2, gestureIndex));
                        }
                    }
                }
            }

            // Sort X/Y/Z neighbors from nearest to farthest.
            Collections.sort(actorInfo.itemsF, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float z1;
                    if (o1.index == -1) {
                        z1 = effScene.findActorInfo(o1.label).posZ + effScene.findActorInfo(o1.label).minRotation;
                    } else {
                        z1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).maxZ;
                    }

                    float z2;
                    if (o2.index == -1) {
                        z2 = effScene.findActorInfo(o2.label).posZ + effScene.findActorInfo(o2.label).minRotation;
                    } else {
                        z2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).maxZ;
                    }

                    return (z1 > z2) ? -1 : ((z1 < z2) ? 1 : 0);
                }
            });

            // itemsE goes nearest first by near edge (smallest first), so the first entry is the
            // closest item on the far side.
            Collections.sort(actorInfo.itemsE, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float z1;
                    if (o1.index == -1) {
                        z1 = effScene.findActorInfo(o1.label).posZ + effScene.findActorInfo(o1.label).minAlpha;
                    } else {
                        z1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).minZ;
                    }

                    float z2;
                    if (o2.index == -1) {
                        z2 = effScene.findActorInfo(o2.label).posZ + effScene.findActorInfo(o2.label).minAlpha;
                    } else {
                        z2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).minZ;
                    }

                    return (z1 < z2) ? -1 : ((z1 > z2) ? 1 : 0);
                }
            });

            // The six sorts reverse their order in pairs: the B, D and F lists sort descending and
            // the A, C and E lists ascending. Steps 5 and 6 scan from the start of each list and
            // break on the first match, so the order decides which neighbor takes effect.
            Collections.sort(actorInfo.itemsB, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float x1;
                    if (o1.index == -1) {
                        x1 = effScene.findActorInfo(o1.label).posX + effScene.findActorInfo(o1.label).minScale;
                    } else {
                        x1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).maxX;
                    }

                    float x2;
                    if (o2.index == -1) {
                        x2 = effScene.findActorInfo(o2.label).posX + effScene.findActorInfo(o2.label).minScale;
                    } else {
                        x2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).maxX;
                    }

                    return (x1 > x2) ? -1 : ((x1 < x2) ? 1 : 0);
                }
            });

            Collections.sort(actorInfo.itemsA, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float x1;
                    if (o1.index == -1) {
                        x1 = effScene.findActorInfo(o1.label).posX + effScene.findActorInfo(o1.label).maxScale;
                    } else {
                        x1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).minX;
                    }

                    float x2;
                    if (o2.index == -1) {
                        x2 = effScene.findActorInfo(o2.label).posX + effScene.findActorInfo(o2.label).maxScale;
                    } else {
                        x2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).minX;
                    }

                    return (x1 < x2) ? -1 : ((x1 > x2) ? 1 : 0);
                }
            });

            Collections.sort(actorInfo.itemsD, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float y1;
                    if (o1.index == -1) {
                        y1 = effScene.findActorInfo(o1.label).posY + effScene.findActorInfo(o1.label).maxRotation;
                    } else {
                        y1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).maxY;
                    }

                    float y2;
                    if (o2.index == -1) {
                        y2 = effScene.findActorInfo(o2.label).posY + effScene.findActorInfo(o2.label).maxRotation;
                    } else {
                        y2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).maxY;
                    }

                    return (y1 > y2) ? -1 : ((y1 < y2) ? 1 : 0);
                }
            });

            Collections.sort(actorInfo.itemsC, new Comparator<NameIndex>() {
                @Override
                public int compare(NameIndex o1, NameIndex o2) {
                    float y1;
                    if (o1.index == -1) {
                        y1 = effScene.findActorInfo(o1.label).posY + effScene.findActorInfo(o1.label).minSpeed;
                    } else {
                        y1 = effScene.findActorInfo(o1.label).gestureTargets.get(o1.index).minY;
                    }

                    float y2;
                    if (o2.index == -1) {
                        y2 = effScene.findActorInfo(o2.label).posY + effScene.findActorInfo(o2.label).minSpeed;
                    } else {
                        y2 = effScene.findActorInfo(o2.label).gestureTargets.get(o2.index).minY;
                    }

                    return (y1 < y2) ? -1 : ((y1 > y2) ? 1 : 0);
                }
            });

            // 5. Stop the vertical motion when the actor meets an item below or above it.
            if (actorInfo.enableAnim) {
                // A negative velocityY scans itemsD, the items whose bottom lies above this
                // actor's midpoint in Y.
                if (actorInfo.velocityY < 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsD) {
                        FloatConfig compareInfo = effScene.findActorInfo(nameIndex.label);

                        if (!compareInfo.isTop) {
                            continue;
                        }

                        if (nameIndex.index == -1) {
                            float compareMinX = compareInfo.maxScale;
                            float compareMaxX = compareInfo.minScale;

                            String compareSideX = keys.keyAt(ActorTransforms.pickSide(compareInfo.edgeMode, keys));
                            switch (compareSideX) {
                                case "src.left" -> {
                                    compareMinX = compareInfo.minScale;
                                    compareMaxX = compareInfo.maxScale;
                                }
                                case "src.right" -> {
                                    compareMinX = compareInfo.maxScale;
                                    compareMaxX = compareInfo.minScale;
                                }
                            }

                            // rdA and rdB measure how far each edge reaches past this actor's
                            // opposite edge. Both must exceed half of baseWidthX, so more than
                            // half the actor has to lie over the item; for example width 40 needs
                            // more than 20 of overlap on each side.
                            float rdA = compareInfo.posX + compareMaxX - sideLeftX;

                            float rdB = sideRightX - (compareInfo.posX - compareMinX);

                            float criticalDistance = baseWidthX / 2.0f;

                            // Collide with the top of the 3D object?
                            if ((rdA > criticalDistance && rdB > criticalDistance)
                                    && (actorInfo.posY + actorInfo.maxRotation >=
                                        compareInfo.posY - compareInfo.minSpeed)) {
                                // Stopping clears both velocityY and lastY. The item that caused
                                // it is recorded in intListMapB, which later turns off horizontal
                                // and depth blocking.
                                actorInfo.velocityY = 0.0f;
                                actorInfo.lastY = 0.0f;

                                if (!actorInfo.intListMapB.containsKey(nameIndex.label)) {
                                    actorInfo.intListMapB.put(nameIndex.label, new ArrayList<>());
                                }

                                actorInfo.intListMapB.get(nameIndex.label).add(nameIndex.index);
                                break;
                            }
                        } else {
                            // Collide with the top of the gesture item
                            Box gesture = compareInfo.gestureTargets.get(nameIndex.index);

                            float rdA = gesture.maxX - sideLeftX;
                            float rdB = sideRightX - gesture.minX;
                            float criticalDistance = baseWidthX / 2.0f;

                            if ((rdA > criticalDistance && rdB > criticalDistance)
                                    && (actorInfo.posY + actorInfo.maxRotation >= gesture.minY)) {
                                actorInfo.velocityY = 0.0f;
                                actorInfo.lastY = 0.0f;

                                if (!actorInfo.intListMapB.containsKey(nameIndex.label)) {
                                    actorInfo.intListMapB.put(nameIndex.label, new ArrayList<>());
                                }

                                actorInfo.intListMapB.get(nameIndex.label).add(nameIndex.index);
                                break;
                            }
                        }
                    }
                } else {
                    // A zero or positive velocityY scans itemsC. Because of the break statements
                    // only the first isTop entry is ever tested, whether or not it blocks.
                    for (NameIndex nameIndex : actorInfo.itemsC) {
                        if (!effScene.findActorInfo(nameIndex.label).isTop) {
                            continue;
                        }

                        // Only the nearest such item is checked.
                        if (nameIndex.index == -1) {
                            if (!(actorInfo.posY - actorInfo.minSpeed <
                                    effScene.findActorInfo(nameIndex.label).posY +
                                            effScene.findActorInfo(nameIndex.label).maxRotation)) {
                                break;
                            }

                            actorInfo.velocityY = 0.0f;
                            actorInfo.lastY = 0.0f;

                            if (!actorInfo.intListMapC.containsKey(nameIndex.label)) {
                                actorInfo.intListMapC.put(nameIndex.label, new ArrayList<>());
                            }

                            actorInfo.intListMapC.get(nameIndex.label).add(nameIndex.index);
                            break;
                        } else {
                            if (!(actorInfo.posY - actorInfo.minSpeed <
                                    effScene.findActorInfo(nameIndex.label).gestureTargets.get(nameIndex.index).maxY)) {
                                break;
                            }

                            actorInfo.velocityY = 0.0f;
                            actorInfo.lastY = 0.0f;

                            if (!actorInfo.intListMapC.containsKey(nameIndex.label)) {
                                actorInfo.intListMapC.put(nameIndex.label, new ArrayList<>());
                            }

                            actorInfo.intListMapC.get(nameIndex.label).add(nameIndex.index);
                            break;
                        }
                    }
                }
            }

            // 6. Stop the horizontal and depth motion when blocked, unless resting on an item.
            if (actorInfo.intListMapB.isEmpty() && actorInfo.enableSnap) {
                // Both directions of lastX scan itemsB only; itemsA is never used for blocking.
                // Unclickable entries are skipped even though the lists were built from clickable
                // neighbors.
                if (actorInfo.lastX < 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsB) {
                        if (!effScene.findActorInfo(nameIndex.label).enableClick) {
                            continue;   // Not clickable
                        }

                        // Align the edge with item groups - left
                        if (nameIndex.index == -1) {
                            // Stops lastX when this actor's left edge (posX minus maxScale, taken
                            // without the side swap) is already right of the item's left edge.
                            if (actorInfo.posX - actorInfo.maxScale > effScene.findActorInfo(nameIndex.label).posX -
                                    effScene.findActorInfo(nameIndex.label).maxScale) {
                                actorInfo.lastX = 0.0f;
                                break;
                            }
                        } else {
                            if (actorInfo.posX - actorInfo.maxScale >
                                    effScene.findActorInfo(nameIndex.label).gestureTargets.get(nameIndex.index).minX) {
                                actorInfo.lastX = 0.0f;
                                break;
                            }
                        }
                    }
                } else if (actorInfo.lastX > 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsB) {
                        if (!effScene.findActorInfo(nameIndex.label).enableClick) {
                            continue;   // Not clickable
                        }

                        if (nameIndex.index == -1) {
                            if (actorInfo.posX + actorInfo.minScale <
                                    effScene.findActorInfo(nameIndex.label).posX + effScene.findActorInfo(nameIndex.label).minScale) {
                                actorInfo.lastX = 0.0f;
                                break;
                            }
                        } else {
                            if (actorInfo.posX + actorInfo.minScale <
                                    effScene.findActorInfo(nameIndex.label).gestureTargets.get(nameIndex.index).maxX) {
                                actorInfo.lastX = 0.0f;
                                break;
                            }
                        }
                    }
                }

                // Depth motion - front and back
                if (actorInfo.targetX < 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsF) {
                        // For whole object
                        if (nameIndex.index == -1) {
                            if (actorInfo.posZ - actorInfo.minAlpha > effScene.findActorInfo(nameIndex.label).posZ -
                                    effScene.findActorInfo(nameIndex.label).minAlpha) {
                                actorInfo.targetX = 0.0f;
                                break;
                            }
                        } else {
                            if (actorInfo.posZ - actorInfo.minAlpha > effScene.findActorInfo(nameIndex.label).gestureTargets
                                    .get(nameIndex.index).minZ) {
                                actorInfo.targetX = 0.0f;
                                break;
                            }
                        }
                    }
                } else if (actorInfo.targetX > 0.0f) {
                    for (NameIndex nameIndex : actorInfo.itemsE) {
                        if (nameIndex.index == -1) {
                            if (actorInfo.posZ + actorInfo.minRotation < effScene.findActorInfo(nameIndex.label).posZ +
                                    effScene.findActorInfo(nameIndex.label).minRotation) {
                                actorInfo.targetX = 0.0f;
                                break;
                            }
                        } else {
                            if (actorInfo.posZ + actorInfo.minRotation < effScene.findActorInfo(nameIndex.label).gestureTargets
                                    .get(nameIndex.index).maxZ) {
                                actorInfo.targetX = 0.0f;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the per-actor flags, requesting a frame update for the pending ones.
     *
     * @param effScene The scene
     */
    private static void clearPendingFlags(final ActorScene effScene) {
        // Flags are reset for every actor. A frame update is only requested while the scene is
        // interactive, with a different delay for each flag, and the flag is cleared either way.
        for (String packageName : effScene.getActorInfos().keySet()) {
            FloatConfig actorInfo = effScene.findActorInfo(packageName);

            actorInfo.isHidden = false;

            if (actorInfo.isRecycled) {
                if (effScene.isInteractive()) {
                    effScene.updateFrame(20L);
                }

                actorInfo.isRecycled = false;
            }

            if (actorInfo.isReady) {
                if (effScene.isInteractive()) {
                    effScene.updateFrame(100L);
                }

                actorInfo.isReady = false;
            }
        }
    }

    private static Vec3 axisX = new Vec3(0.0F, 0.0F, 0.0F);
    private static Vec3 current = new Vec3(0.0F, 0.0F, 0.0F);
}
