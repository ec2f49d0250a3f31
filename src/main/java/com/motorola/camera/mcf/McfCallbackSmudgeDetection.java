/*
 * Holds one smudge-detected flag, false by default, and prints it as a brace-enclosed string.
 */
package com.motorola.camera.mcf;

public class McfCallbackSmudgeDetection {

    public boolean smudgeDetected = false;

    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("{smudgeDetected=").append(smudgeDetected);
        sb.append("}");
        return sb.toString();

    }
}
