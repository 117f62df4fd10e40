package com.dralerix.bootstrap;

import com.sun.tools.attach.VirtualMachine;

/** Child process: {@code AgentAttacher <pid> <agentJar> <options>} loads the agent jar into that JVM. */
public final class AgentAttacher {
    private AgentAttacher() {
    }

    public static void main(String[] arguments) {
        try {
            var machine = VirtualMachine.attach(arguments[0]);
            try {
                machine.loadAgent(arguments[1], arguments[2]);
            } finally {
                machine.detach();
            }
        } catch (Throwable throwable) {
            System.err.println("[Dralerix] Could not attach the agent: " + throwable);
            System.exit(1);
        }
    }
}
