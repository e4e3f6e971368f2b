/*
 * Contract for the three synchronous inference operations, each taking its command and returning a
 * CompletedInferenceResult. HttpInferenceClient calls the remote service, and MockInferenceClient
 * copies the input file.
 */
package qualevex.mllink.ai.client;

import qualevex.mllink.ai.client.command.InferenceGenerateBackgroundCommand;
import qualevex.mllink.ai.client.command.InferenceRemoveBackgroundCommand;
import qualevex.mllink.ai.client.command.InferenceRemoveTextCommand;

/**
 * 추론 엔진 추상 계층.
 * <p>요청에 {@code imagePath} / {@code resultPath}를 포함한다.</p>
 */
public interface InferenceClient {

    CompletedInferenceResult removeBackground(InferenceRemoveBackgroundCommand command);

    CompletedInferenceResult generateBackground(InferenceGenerateBackgroundCommand command);

    CompletedInferenceResult removeText(InferenceRemoveTextCommand command);
}
