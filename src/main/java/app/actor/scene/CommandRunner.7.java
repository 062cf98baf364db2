package app.actor.scene;

import app.scene.geom.ActionTable;
import app.scene.geom.ObjectDefinition;
import app.scene.geom.Script;
import app.scene.geom.Vec3;
import app.scene.node.ActionHook;
import app.scene.node.BoundsSet;
import app.scene.node.DockBounds;
import app.scene.node.FloatConfig;
import app.scene.resolve.AttributeKeys;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Condition engine for object commands: evaluates the {@link Script}
 * conditions attached to action rows against an actor's state and the
 * current view bounds.
 */
class CommandRunner {

    /**
     * Scratch 3x3 matrix.
     */
    private static class Matrix3 {
        float m00, m01, m02;
        float m10, m11, m12;
        float m20, m21, m22;
    }

    /**
     * These scratch fields are static, so concurrent or nested calls to evaluateConditions share
     * and overwrite them.
     */
    private static Matrix3 scratchMatrix = new Matrix3();

    private static long startTime = System.currentTimeMillis();

    /**
     * Scratch vectors reused across condition evaluations.
     */
    private static Vec3 originVecA = new Vec3(0, 0, 0);
    private static Vec3 originVecB = new Vec3(0, 0, 0);
    private static Vec3 boxMin = new Vec3(0, 0, 0);
    private static Vec3 axisX = new Vec3(0, 0, 0);
    private static Vec3 current = new Vec3(0, 0, 0);
    private static Vec3 originVector = new Vec3(0, 0, 0);

    /**
     * Scratch string lists.
     */
    private static ArrayList<String> addedNames = new ArrayList<>();
    private static ArrayList<String> pendingKeysB = new ArrayList<>();
    private static ArrayList<String> candidateIds = new ArrayList<>();

    /**
     * Scratch lists of action rows.
     */
    private static ArrayList<ArrayList<ActionTable.ActionRow>> actionGroups = new ArrayList<>();
    
    /**
     * Scratch numeric register array for script evaluation. Size 2
     * matches the 2-operand comparison used throughout.
     */
    private static float[] floatBuffer = new float[2];

    /**
     * Scratch string register array; sibling to {@link #floatBuffer}.
     */
    private static String[] operandStrings = new String[2];

    /**
     * Scratch string-list register used by list-valued operands;
     * sibling to {@link #floatBuffer}.
     */
    private static ArrayList<String>[] anchorGroups = new ArrayList[2];

    /**
     * Evaluates a row's condition scripts for one actor.
     *
     * Each binding of the row passes when all of its scripts pass. The first
     * passing binding makes the result true; otherwise the result of the last
     * binding is returned (true when the row has no bindings).
     */
    private static boolean evaluateConditions(
            FloatConfig A,
            ActionTable.ActionRow row,
            ObjectDefinition def,
            ActorScene s,
            AttributeKeys animator,
            DockBounds dockBoxes,
            BoundsSet boundsBoxes,
            Vec3 origin,
            Vec3 extent,
            Vec3 panDelta) 
    {
        // Elapsed values below are measured from startTime, set once when the class loads, not
        // from the current clock.
        long time  = startTime;

		// Two points at depth posZ, at the left and right ends of the extent, are mapped back
		// through the view transform so their difference gives the view box size at the actor's
		// depth.
		originVecA.x = 0;
		originVecA.y = 0;
		originVecA.z = A.posZ;
		
		originVecB.x = extent.x;
		originVecB.y = extent.y;
		originVecB.z = A.posZ;
			
		// Size of the view box after transformation.
		ActorTransforms.applyInverseOffset( boxMin , originVecA, origin, dockBoxes.scaleX, dockBoxes.scaleY, extent, panDelta );
		ActorTransforms.applyInverseOffset( axisX , originVecB, origin, dockBoxes.scaleX, dockBoxes.scaleY, extent, panDelta );
			
		// The view size is the distance between the two mapped points. For example, x values of 2
		// and 6 give rx = 4.
		float rx = axisX.x - boxMin.x;
		float ry = axisX.y - boxMin.y;
		float rz = axisX.z - boxMin.z;

		// View box around the bounds centre.
		float view0X  = boundsBoxes.xSpan.center - rx / 2.0f;
        float view1X = boundsBoxes.xSpan.center + rx / 2.0f;
        float view0Y = boundsBoxes.ySpan.center - ry / 2.0f;
        float view1Y = boundsBoxes.ySpan.center + ry / 2.0f;
        float view0Z  = boundsBoxes.zSpan.center - rz / 2.0f;
        float view1Z = boundsBoxes.zSpan.center + rz / 2.0f;

        // Actor box around its position.
        float actor0X = A.posX - A.maxScale;
        float actor1X = A.posX + A.minScale;
        float actor0Y = A.posZ - A.minAlpha;
        float actor1Y = A.posZ + A.minRotation;
        float actor0Z  = A.posY - A.maxRotation;
        float actor1Z = A.minSpeed + A.posY;
		
        // When facing left, the X and Y extents are mirrored. Any other side keeps the defaults
        // set above.
        switch( animator.keyAt( ActorTransforms.pickSide(A.edgeMode, animator) ) ) {
			case "src.left":
				actor0X  = A.posX - A.minScale;
				actor1X  = A.posX + A.maxScale;
				actor0Y = A.posZ - A.minRotation;
				actor1Y = A.posZ + A.minAlpha;
				break;
			case "src.right":
				actor0X = A.posX - A.maxScale;
				actor1X = A.posX + A.minScale;
				actor0Y = A.posZ - A.minAlpha;
				actor1Y =  A.posZ + A.minRotation;
				break;
		}

        // Margins between the actor box and the view box.
        float disX0  = actor0X - view0X;
        float disX1 = view1X -  actor1X;
        float disY0 = actor0Z - view0Y;
        float disY1 = view1Y - actor1Z;
        float disZ0  = actor0Y - view0Z;
        float disZ1 = view1Z -  actor1Y;

        // This is the midpoint of the view X range. "view.quadrant" uses it, and a position
        // exactly on the centre counts as left.
        float centerX = view0X + ( view1X - view0X ) / 2.0f;

        float[] floats = floatBuffer;
        String[] strings = operandStrings;
        ArrayList<String>[] lists = anchorGroups;
        
        // The result stays true if the row has no bindings, or if a binding has no scripts.
        boolean resultC = true;
		       
        // Bindings are alternatives: the first binding whose scripts all pass returns true.
        // Scripts within one binding are combined with AND, and the first failing script ends that
        // binding.
        for ( String sid : row.bindings.keySet() ) {
            for ( Script script :  row.bindings.get( sid ) ) {
                // Each flag stays true unless its comparison runs and fails, so a script whose
                // operand kinds match no comparison below passes.
                boolean boolA = true;
                boolean boolB = true;
                boolean boolC = true;

                // These counters choose the comparison mode. Any numeric operand triggers the
                // numeric comparison. String operands are compared as strings unless a list
                // operand is present, in which case list membership is tested.
                int subCount = 0;
                int stringPos = 0;
				int listCount = 0;
				
				int index = 0;
                // Sub loop: compute each step into floatBuffer/operandStrings/anchorGroups.
                for ( Script.ScriptStep t : script.steps ) {
                    // Each slot is reset before it is filled. A slot that no case writes therefore
                    // compares as 0 or as the empty string.
                    floats[index] = 0;
                    strings[index] = "";
                    lists[index].clear();

                    switch ( t.argument ) {
                        case 0x01:
                            // numeric constant
                            floats[index] = t.value;
                            subCount++;
                            break;
                        case 0x00:
                            // named runtime value
                            switch ( animator.keyAt( t.opcode ) ) {
								// A hidden actor reports -1, which sits below every visible frame
								// value. A visible actor reports pointerCount + 1.
								case "frame":
									if ( !A.isHidden ) {
										floats[index] = A.pointerCount + 1.0f;
									}
									else {
										floats[index] = -1.0f;
									}
									subCount++;
									break;
								case "time":
									floats[index] = A.lastShowTime;
									subCount++;
									break;
								case "point.dis.x":
									floats[index] = A.pivotX;
									subCount++;
									break;
								case "point.dis.y":
									floats[index] = A.pivotY;
									subCount++;
									break;
								case "point.vel.x":
									floats[index] = A.pointVelocityX;
									subCount++;
									break;
								case "point.vel.y":
									floats[index] = A.pointVelocityY;
									subCount++;
									break;
								case "physics":
									floats[index] = A.physics;
									subCount++;
									break;
								case "direct":
									// The direction is reported as the animator index of "left" or
									// "right". Any side other than "src.left" counts as right.
									switch( animator.keyAt( ActorTransforms.pickSide(A.edgeMode, animator) ) ) {
										case "src.left":
											floats[index] = animator.indexOfKey("left");
											break;
										default:
											floats[index] = animator.indexOfKey("right");
											break;
									}
									subCount++;
									break;
								case "landing":
									if ( A.enableDrag ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "mounting":
									if ( !A.intListMapB.isEmpty() ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "effect":
									// Every hook overwrites the same slot, so only the last hook
									// decides the value. A hook whose name differs from
									// packageName gives -1 even if an earlier hook matched.
									// subCount grows once per hook.
									if ( s.getActionHooks().size() > 0 ) {
										for ( ActionHook actionHook : s.getActionHooks() ) {
											floats[index] = actionHook.name.equals( A.packageName ) ? actionHook.value : -1.0f;
											subCount++;
										}
									}
									else {
										floats[index] = -1.0f;
										subCount++;
									}
									break;
								case "system.time.elapsed":
									floats[index] = time - A.createdTime;
									subCount++;
									break;
								case "commanded":
									if ( A.isFirstLaunch ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								// The target key also keys the target lookups below, and "_null"
								// is treated as no target.
								case "target":
									strings[index] = A.defaultKey;
									stringPos++;
									break;
								case "target.dist.x":
									// A missing target gives a distance of 0, which cannot be told
									// apart from standing at the same spot.
									floats[index] = s.containsActorInfo( A.defaultKey ) ? Math.abs( s.findActorInfo( A.defaultKey ).posX - A.posX ) : 0.0f;
									subCount++;
									break;
								case "target.dist.z":
									floats[index] = s.containsActorInfo( A.defaultKey ) ? Math.abs( s.findActorInfo( A.defaultKey ).posZ - A.posZ ) : 0.0f;
									subCount++;
									break;
								case "target.action":
									// Without a target, subCount is not raised. The slot stays 0
									// and only joins a numeric comparison if the other operand is
									// numeric.
									if ( s.containsActorInfo( A.defaultKey ) ) {
										floats[index] = s.findActorInfo( A.defaultKey ).zIndex;
										subCount++;
									}
									break;
								case "target.x":
									floats[index] = A.startScale;
									subCount++;
									break;
								case "target.y":
									floats[index] = A.startRotation;
									subCount++;
									break;
								case "target.z":
									floats[index] = A.startAlpha;
									subCount++;
									break;
								case "target.pos.dist.x":
									floats[index] = Math.abs(A.startScale - A.posX);
									subCount++;
									break;
								case "target.pos.dist.y":
									floats[index] = Math.abs(A.startRotation - A.posY);
									subCount++;
									break;
								case "target.pos.dist.z":
									floats[index] = Math.abs( A.startAlpha - A.posZ );
									subCount++;
									break;
								case "target.facing.x":
									// With no target the actor faces "front". Otherwise "back"
									// means the target lies behind the facing side: at larger X
									// when facing left, at smaller X otherwise.
									if ( A.defaultKey.equals("_null") ) {
										floats[index] = animator.indexOfKey("front");
									}
									else {
										if ( s.containsActorInfo( A.defaultKey ) ) {
											switch( animator.keyAt( ActorTransforms.pickSide(A.edgeMode, animator ) ) ) {
												case "src.left":
													floats[index] = (s.findActorInfo( A.defaultKey ).posX - A.posX) > 0.0f ? animator.indexOfKey("back") : animator.indexOfKey("front");
													break;
												default:
													floats[index] = (s.findActorInfo( A.defaultKey ).posX - A.posX) < 0.0f ? animator.indexOfKey("back") : animator.indexOfKey("front");
													break;
											}
										}
										else {
											floats[index] =  animator.indexOfKey("front");
										}
									}
									subCount++;
									break;
								case "target.facing.z":
									// With no target the result is "right". A target that is named
									// but not found gives "front", unlike the "right" result for
									// no target.
									if ( A.defaultKey.equals("_null") ) {
										floats[index] = animator.indexOfKey("right");
									}
									else {
										if ( s.containsActorInfo( A.defaultKey ) ) {
											switch( animator.keyAt( ActorTransforms.pickSide(A.edgeMode, animator ) ) ) {
												case "src.left":
													floats[index] = (s.findActorInfo( A.defaultKey ).posZ - A.posZ) > 0.0f ? animator.indexOfKey("right") : animator.indexOfKey("left");
													break;
												default:
													floats[index] = (s.findActorInfo( A.defaultKey ).posZ - A.posZ) < 0.0f ? animator.indexOfKey("left") : animator.indexOfKey("right");
													break;
											}
										}
										else {
											floats[index] =  animator.indexOfKey("front");
										}
									}
									subCount++;
									break; 
								case "target.landing":
									floats[index] = (s.containsActorInfo( A.defaultKey ) && s.findActorInfo( A.defaultKey ).enableDrag) ? 1.0f : 0.0f;
									subCount++;
									break;
								case "point.start.x":
									floats[index] = A.fadeStartAlpha;
									subCount++;
									break;
								case "point.start.y":
									floats[index] = A.fadeEndAlpha;
									subCount++;
									break;
								case "status.global":
									strings[index] = s.getActionName();
									stringPos++;
									break;
								case "anim":
									floats[index] = def.animations.get( A.gravityIndex ).repeatFrom;
									subCount++;
									break;
								case "command":
									// When useSlide is set, the command string is empty but still
									// counts as a string operand.
									if( !A.useSlide ) {
										strings[index] = A.titleText;
										stringPos++;
									}
									else {
										strings[index] = "";
										stringPos++;
									}
									break;
								case "site.in":
									// This stores the actor's own list in the slot instead of
									// copying it into the scratch list.
									lists[index] = A.keys;
									listCount++;
									break;
								case "site.in.num":
									// An empty list gives 0. Otherwise the value is the list size.
									floats[index] =  A.keys.isEmpty() ? 0.0f : A.keys.size();
									subCount++;
									break;
								case "point.x":
									floats[index] = A.slideScale;
									subCount++;
									break;
								case "point.y":
									floats[index] = A.rotation;
									subCount++;
									break; 
								case "ctrl":
									if ( A.isClosing ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;  
								case "catch":
									if ( A.isRotated ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break; 
								case "vel.x":
									floats[index] = A.velocityX;
									subCount++;
									break;
								case "vel.y":
									floats[index] = A.velocityY;
									subCount++;
									break;
								case "vel.z":
									floats[index] = A.accelerationX;
									subCount++;
									break;
								case "pos.x":
									floats[index] = A.posX;
									subCount++;
									break; 
								case "join.dock":
									// Each name is added once, even if several tags list it.
									// Lookups with contains make this quadratic in the number of
									// names.
									lists[index].clear();
									for ( String key : A.tagToNames.keySet() ) {
										for ( String name : A.tagToNames.get( key ) ) {
											if ( !lists[index].contains( name ) ) {
												lists[index].add( name );
											}
										}
									}
									
									listCount++;
									break;
								case "join":
									// This holds the tag keys themselves, unlike "join.dock",
									// which collects the names listed under the tags.
									lists[index] = new ArrayList(
									Arrays.asList( A.tagToNames.keySet().toArray( new String[ A.tagToNames.size() ] ) ) );
									listCount++;
									break;  
								case "music":
									// The value is 0 when a media player exists and -1 when none
									// exists.
									floats[index] = s.hasMediaPlayer() ? 0.0f : -1.0f;
									subCount++;
									break;    
								case "pos.y":
									floats[index] = A.posY;
									subCount++;
									break;
								case "pos.z":
									floats[index] = A.posZ;
									subCount++;
									break;
								case "exist.actor":
									lists[index] = new ArrayList(
									Arrays.asList(  s.getActorInfos().keySet().toArray( new String[ s.getActorInfos().size() ] ) ) );
									listCount++;
									break;  
								case "action":
									floats[index] = def.actions.get( A.zIndex ).currentIndex;
									subCount++;
									break;     
								case "action.prev":
									floats[index] = def.actions.get( A.parentId ).currentIndex;
									subCount++;
									break;
								case "random":
									floats[index] = A.randomX;
									subCount++;
									break;
								case "random.global":
									floats[index] = A.randomY;
									subCount++;
									break;
								case "target.obj":
									floats[index] = A.id;
									subCount++;
									break;
								case "frame.time":
									floats[index] = A.tapCount;
									subCount++;
									break;
								case "system.time.action.elapsed":
									floats[index] = time - A.lastTouchTime;
									subCount++;
									break; 
								case "left":
									floats[index] = animator.indexOfKey( "left" );
									subCount++;
									break;
								case "right":
									floats[index] = animator.indexOfKey( "right" );
									subCount++;
									break;
								case "front":
									floats[index] = animator.indexOfKey( "front" );
									subCount++;
									break;
								case "back":
									floats[index] = animator.indexOfKey( "back" );
									subCount++;
									break;
								case "limit.view.x":
									if( A.canClose ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "limit.view.y":
									if( A.isBlocked ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "limit.view.z":
									if( A.enableDoubleTap ) {
										floats[index] = 1.0f;
									}
									else {
										floats[index] = 0.0f;
									}
									subCount++;
									break;
								case "command.allow":
									if( A.autoCollapse ) {
										floats[index] = 1.0f;
										subCount++;
									}
									else {
										floats[index] = 0.0f;
										subCount++;
									}
									break;
								case "command.time.elapsed":
									floats[index] = A.lastHideTime;
									subCount++;
									break;
								case "view.quadrant":
									// This reports the animator index of "left" or "right",
									// depending on which half of the view the actor's X falls in.
									floats[index] = animator.indexOfKey( A.posX <= centerX ? "left" : "right" );
									subCount++;
									break;
								case "view.x.start":
									floats[index] = boundsBoxes.xSpan.start;
									subCount++;
									break;
								case "view.x.end":
									floats[index] = boundsBoxes.xSpan.end;
									subCount++;
									break;
								case "view.y.start":
									floats[index] = boundsBoxes.ySpan.start;
									subCount++;
									break;
								case "view.y.end":
									floats[index] = boundsBoxes.ySpan.end; 
									subCount++;
									break;
								case "view.z.start":
									floats[index] = boundsBoxes.zSpan.start; 
									subCount++;
									break;
								case "view.z.end":
									floats[index] = boundsBoxes.zSpan.end;
									subCount++;
									break;
								// Since rx may be negative after the transform, this takes the
								// minimum rather than assuming view0X is the near edge.
								case "view.x.near": // smaller of the two view edges
									floats[index] = view1X <= view0X ? view1X : view0X;
									subCount++;
									break;
								case "view.y.near":
									floats[index] = view1Y <= view0Y ? view1Y : view0Y;
									subCount++;
									break;
								case "view.z.near":
									floats[index] = view1Z <= view0Z ? view1Z : view0Z;
									subCount++;
									break;
								// The smaller margin is the one on the side the actor is closest
								// to leaving. A negative result means it already overhangs.
								case "vedge.x": // smaller of the two edge margins
									floats[index] = disX1 <= disX0 ? disX1 : disX0;
									subCount++;
									break;
								case "vedge.y":
									floats[index] = disY1 <= disY0 ? disY1 : disY0;
									subCount++;
									break;
								case "vedge.z":
									floats[index] = disZ1 <= disZ0 ? disZ1 : disZ0;
									subCount++;
									break;
								case "vedge.x.start":
									floats[index] = disX0;
									subCount++;
									break;
								case "vedge.x.end":
									floats[index] = disX1;
									subCount++;
									break;
								case "vedge.y.start":
									// The Y edge margins measure from posY to the raw bounds span,
									// not to the transformed view box used for X and Z.
									floats[index] = A.posY - boundsBoxes.ySpan.start;
									subCount++;
									break;
								case "vedge.y.end":
									floats[index] = boundsBoxes.ySpan.end - A.posY;
									subCount++;
									break;
								case "vedge.z.start":
									floats[index] = disZ0;
									subCount++;
									break;
								case "vedge.z.end":
									floats[index] = disZ1;
									subCount++;
									break;
                            }
                            break;
                        case 0x02:
                            // string constant
                            strings[index] = t.text;
                            stringPos++;
                            break;
					}
                    index++;
                }
				
                // A zero second operand counts as 1 for time and frame.
                if ( script.steps.get( 0 ).argument == 0x00 ) {
					switch ( animator.keyAt( script.steps.get(0).opcode ) ) {
                        case "time":
                            if ( floats[1] == 0.0f )
                                floats[1] = 1.0f;
                            break;
                        case "frame":
                            if ( floats[1] == 0.0f )   
                                floats[1] = 1.0f;
                            break;
                    }
                }

                // flags: 0 ==, 1 !=, 2 >=, 3 <=, 4 >, 5 <
                if ( subCount > 0 ) {
                    switch ( script.flags ) {
                        case 0x00:
                            try {
                                florats:
                                {
                                    if ( floats[0] != floats[1] ) {
                                        boolA = false;
                                        break florats;
                                    }
                                    boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x01:
                            try {
                                floats:
                                {
                                    if ( floats[0] == floats[1] ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    boolA = true;
                                }
                                
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x03:
                            try {
                                floats:
                                {
                                    if ( !( floats[0] <= floats[1] ) ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x02:
                            try {
                                floats:
                                {
                                    if ( !( floats[0] >= floats[1] ) ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    
									boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x04:
                            try {
                                floats:
                                {
                                    if ( !( floats[0] > floats[1] ) ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    
									boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                        case 0x05:
                            try {
                                floats:
                                {
                                    if ( !( floats[0] < floats[1] ) ) {
                                        boolA = false;
                                        break floats;
                                    }
                                    
									boolA = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolA = false;
                            }
                            break;
                    }
                }

                // String comparison supports only flags 0 and 1. Two null strings count as equal,
                // and a null never equals a non-null string.
                if ( listCount <= 0 && stringPos > 0 ) {
                    switch ( script.flags ) {
                        case 0x00:
                            try {
                                bools:
                                {
                                    if ( strings[0] != null ) {
                                        if ( strings[1] == null ) {
                                            boolB = false;
                                            break bools;
                                        }

                                        boolB = strings[0].equals( strings[1] );
                                        break bools;
                                    }
                                    else if ( strings[1] != null ) {
                                        boolB = false;
                                        break bools;
                                    }

                                    boolB = true;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolB = false;
                            }
                            break;
                        case 0x01:
                            try {
                                bools:
                                {
                                    if ( strings[0] != null ) {
                                        if ( strings[1] == null ) {
                                            boolB = true;
                                            break bools;
                                        }

                                        boolB = !strings[0].equals( strings[1] );
                                        break bools;
                                    }
                                    else if ( strings[1] != null ) {
                                        boolB = true;
                                        break bools;
                                    }

                                    boolB = false;
                                }
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolB = false;
                            }
                            break;
                    }
                }

                // This tests whether the second operand's string is in the first operand's list,
                // so the list step must come first. Only flags 0 and 1 apply.
                if ( listCount > 0 && stringPos > 0 ) {
                    switch ( script.flags ) {
                        case 0x00:
                            try {
                                boolC = lists[0].contains( strings[1] );
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolC = false;
                            }

                            break;
                        case 0x01:
                            try {
                                boolC = !lists[0].contains( strings[1] );
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                                boolC = false;
                            }

                            break;
                    }
                }



                // A failing script ends this binding. The result then goes to the next binding, or
                // is returned as false after the last one.
                if ( boolA && boolB && boolC ) {
                    resultC = true;
                }
                else {
                    resultC = false;
                    break;
                }
            }

            if ( resultC ) {
                return resultC;
            }
        }


        return resultC;
    }

    /**
     * Stores the new edge mode on the actor and, for each "anim.left" /
     * "anim.right" label of its current action, selects the animation that
     * matches the side given by that edge mode.
     */
    private static void applyDirection(FloatConfig A, ObjectDefinition def, short edgeMode, ActorScene s) {
        
		// Each action label named "anim.left" or "anim.right" leads to the same lookup: the label
		// for the side given by edgeMode is chosen. Its value must parse as an integer animation
		// index, or parseInt throws.
		AttributeKeys animator = s.getAnimator();
		
		// get current animation index
		for ( Short shortVal : def.actions.get( A.zIndex ).labels.keySet()  ) {
			switch ( animator.keyAt( shortVal ) ) {
				case "anim.right", "anim.left":
					A.gravityIndex =  def.animations.get( Integer.parseInt( def.actions.get( A.zIndex ).labels.get(
						animator.indexOfKey( 
							( animator.keyAt( ActorTransforms.pickSide(edgeMode, animator) ).equals("src.left") ? "anim.left" : "anim.right" ) ) ) ) ).repeatFrom;
					break;
					
				default:
					break;
			}
		}
			
        
		// The side lookup above uses the edgeMode argument, so the actor's old edgeMode does not
		// affect the chosen animation.
		A.edgeMode = edgeMode;
    }
}
