package com.motorola.camera.ui.widgets.gl.trig;

/**
 * This class implements the trigonometry needed to solve triangles from partial information.
 * <p/>
 * The following scheme shows the terminology used to refer the Triangle edges and vertices:
 * A
 * /|
 * c   b
 * /  |
 * B---a---C
 */
public class TriangleSolver {

    /**
     * Angles are in degrees throughout. Fields not derived from the inputs stay 0.
     */
    public static class Result {
        public double mSideA, mSideB, mSideC;
        public double mAngleA, mAngleB, mAngleC;

        @Override
        public String toString() {
            return "Result{" +
                    "mSideA=" + mSideA +
                    ", mSideB=" + mSideB +
                    ", mSideC=" + mSideC +
                    ", mAngleA=" + mAngleA +
                    ", mAngleB=" + mAngleB +
                    ", mAngleC=" + mAngleC +
                    '}';
        }
    }

    /**
     * Calculates and returns the Triangle attributes when the following is given:
     * Two Sides and the enclosed Angle.
     */
    public static Result solveSideAngleSide(double sideC, double angleB, double sideA) {
        Result result = new Result();
        result.mSideC = sideC;
        result.mAngleB = angleB;

        result.mSideA = sideA;
        // Law of cosines. Example: sideA=3, sideC=4, angleB=90 gives sideB=5.
        result.mSideB = Math.sqrt(Math.pow(result.mSideA, 2) + Math.pow(result.mSideC, 2) - 2 * result.mSideA * result.mSideC * Math.cos(Math.toRadians(result.mAngleB)));

        // asin never returns more than 90°, so the law of sines is applied to the angle opposite
        // the shorter given side, which cannot be obtuse. The other angle comes from the 180° sum.
        // With 3, 4, 90: angleA≈36.87 and angleC≈53.13.
        if (result.mSideA < result.mSideC) {
            result.mAngleA = Math.toDegrees(Math.asin(result.mSideA * Math.sin(Math.toRadians(result.mAngleB)) / result.mSideB));
            result.mAngleC = solveSumOfAngles(result.mAngleA, result.mAngleB);
        } else {
            result.mAngleC = Math.toDegrees(Math.asin(result.mSideC * Math.sin(Math.toRadians(result.mAngleB)) / result.mSideB));
            result.mAngleA = solveSumOfAngles(result.mAngleC, result.mAngleB);
        }

        return result;
    }

    /**
     * Calculates and returns the Triangle angles when the following is given: Two Angles.
     */
    public static Result solveAngleAngleAngle(double angleA, double angleB) {
        Result result = new Result();
        result.mAngleA = angleA;
        result.mAngleB = angleB;

        result.mAngleC = solveSumOfAngles(result.mAngleA, result.mAngleB);

        return result;
    }

    /**
     * Calculates and returns the Triangle attributes when the following is given:
     * Two Angles and the Side opposite to one of them.
     */
    public static Result solveAngleAngleSide(double angleA, double angleB, double sideA) {
        Result result = new Result();
        result.mAngleA = angleA;
        result.mAngleB = angleB;

        result.mSideA = sideA;

        result.mAngleC = solveSumOfAngles(result.mAngleA, result.mAngleB);

        // Law of sines with sideA / sin(angleA) as the shared ratio. An angleA of 0 or 180 divides
        // by zero.
        result.mSideB = (Math.sin(Math.toRadians(result.mAngleB)) * (result.mSideA / Math.sin(Math.toRadians(result.mAngleA))));
        result.mSideC = (Math.sin(Math.toRadians(result.mAngleC)) * (result.mSideA / Math.sin(Math.toRadians(result.mAngleA))));

        return result;
    }

    /**
     * Calculates and returns the Triangle attributes when the following is given:
     * Two Angles and the Side between them.
     */
    public static Result solveAngleSideAngle(double angleA, double sideC, double angleB) {
        Result result = new Result();
        result.mAngleA = angleA;
        result.mAngleB = angleB;

        result.mSideC = sideC;

        result.mAngleC = solveSumOfAngles(result.mAngleA, result.mAngleB);

        // Same ratio, taken from sideC and angleC, the angle opposite the given side.
        result.mSideB = (Math.sin(Math.toRadians(result.mAngleB)) * (result.mSideC / Math.sin(Math.toRadians(result.mAngleC))));
        result.mSideA = (Math.sin(Math.toRadians(result.mAngleA)) * (result.mSideC / Math.sin(Math.toRadians(result.mAngleC))));

        return result;
    }

    /**
     * Calculates and returns the Triangle attributes when the following is given: All three Sides.
     */
    public static Result solveSideSideSide(double sideA, double sideB, double sideC) {
        Result result = new Result();
        result.mSideA = sideA;
        result.mSideB = sideB;
        result.mSideC = sideC;

        // Law of cosines solved for angles. Sides that break the triangle inequality, such as 1,
        // 1, 3, push the acos argument past ±1 and give NaN.
        result.mAngleA = Math.toDegrees(Math.acos((Math.pow(result.mSideB, 2) + Math.pow(result.mSideC, 2) - Math.pow(result.mSideA, 2)) / (2 * result.mSideB * result.mSideC)));
        result.mAngleB = Math.toDegrees(Math.acos((Math.pow(result.mSideC, 2) + Math.pow(result.mSideA, 2) - Math.pow(result.mSideB, 2)) / (2 * result.mSideC * result.mSideA)));

        result.mAngleC = solveSumOfAngles(result.mAngleA, result.mAngleB);

        return result;
    }

    /**
     * Finds the third angle of a triangle from the other two.
     */
    public static double solveSumOfAngles(double angleA, double angleB) {
        // No range check: 30 and 60 give 90, while 120 and 90 give -30.
        return 180.0 - angleA - angleB;
    }
}
