/* Stand-in for Apple's Cocoa-Java NSUndoManager: each registered undo is one step. */
package com.apple.cocoa.foundation;

import java.util.ArrayList;

public class NSUndoManager extends NSObject {
    ArrayList undoStack = new ArrayList();
    /**
     * This stub has no redo(), so steps registered while undoing are kept but never replayed,
     * unlike Cocoa.
     */
    ArrayList redoStack = new ArrayList();
    boolean undoing;

    static class Step {
        Object target;
        NSSelector selector;
        Object[] arguments;
        String actionName = "";
    }

    public void registerUndoWithTargetAndArguments(Object target, NSSelector aSelector, Object[] arguments) {
        Step step = new Step();
        step.target = target;
        step.selector = aSelector;
        step.arguments = arguments;
        (undoing ? redoStack : undoStack).add(step);
    }

    public void setActionName(String actionName) {
        ArrayList stack = undoing ? redoStack : undoStack;
        if (!stack.isEmpty())
            ((Step)stack.get(stack.size() - 1)).actionName = actionName;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public void undo() {
        Step step = (Step)undoStack.remove(undoStack.size() - 1);
        undoing = true;
        try {
            step.selector.invoke(step.target, step.arguments);
        } finally {
            undoing = false;
        }
    }

    public void removeAllActions() {
        undoStack.clear();
        redoStack.clear();
    }

    public void removeAllActionsWithTarget(Object target) {
        for (ArrayList stack : new ArrayList[] {undoStack, redoStack})
            for (int i = stack.size() - 1; i >= 0; i--)
                if (((Step)stack.get(i)).target == target)
                    stack.remove(i);
    }
}
