/*
 * Plans tool calls on the shared engine: the system prompt and JSON grammar are set first, so they
 * apply to the planner prompt whose streamed output is appended to raw.
 */
package com.mivirel.assistant

internal suspend fun PhoneServer.planTools(question: String, recentText: String, done: List<Pair<Agent.Step, Agent.Result>>, raw: StringBuilder) {
    engine.setSystemPrompt("You pick tools for a phone assistant. Output JSON only."); engine.setOutputGrammar(Agent.grammar())
    engine.sendUserPrompt(Agent.plannerPrompt(question, recentText, done, WrenLocation.current(app)?.label), 160).collect(PlannerRawCollector(raw))
}
