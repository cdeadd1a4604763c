package com.galvitor.fs;

/** A program and the program id it is exported under. */
public class RpcExport {
    public final int programId;
    public final RpcProgram program;

    public RpcExport(int programId, RpcProgram program) {
        this.programId = programId;
        this.program = program;
    }

    public int getProgramId() {
        return programId;
    }

    public RpcProgram getProgram() {
        return program;
    }
}
