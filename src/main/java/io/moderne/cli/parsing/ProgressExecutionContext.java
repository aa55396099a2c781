/*
 * Creates an in-memory execution context whose parsing listener drives a progress bar.
 * Intermediate messages from parsers are shown as interim results, and each parsed input advances
 * the bar by one step, so the bar counts parsed inputs.
 */
package io.moderne.cli.parsing;

import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingEventListener;
import org.openrewrite.tree.ParsingExecutionContextView;

public class ProgressExecutionContext {

    public static ExecutionContext build(ProgressBar progressBar) {
        return ParsingExecutionContextView.view(new InMemoryExecutionContext()).setParsingListener(new ParsingEventListener() {
            @Override
            public void intermediateMessage(String message) {
                progressBar.intermediateResult(message);
            }

            @Override
            public void parsed(Parser.Input input, SourceFile sourceFile) {
                progressBar.step();
            }
        });
    }
}
