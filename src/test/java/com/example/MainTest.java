/*
 * Tests the notes web service end to end through MockMvc, with JdbcTemplate reading and clearing
 * the same database. Each test starts from empty note and comment tables. Calling any demo
 * endpoint on an empty database seeds two notes with three comments: note-1 carries c1 and c2, and
 * note-2 carries one comment. The endpoint then answers with a fixed sentence holding its counts.
 * The tests cover create, read, a missing note, listing with nested comments, delete, and each
 * demo's counts.
 */
package com.example;

import static org.hamcrest.Matchers.hasItems;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/** Runs in both modules, each against its own com.example.Main. */
@SpringBootTest
@AutoConfigureMockMvc
class MainTest {
    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;

    @BeforeEach
    void emptyDatabase() {
        // Comments are cleared before the notes they belong to. This leaves both tables empty, so
        // the next demo call seeds again.
        jdbc.update("DELETE FROM comment");
        jdbc.update("DELETE FROM note");
    }

    /**
     * Fails unless the status is 200 and the body equals the answer text exactly.
     */
    private void expectAnswer(String path, String answer) throws Exception {
        mvc.perform(get(path)).andExpect(status().isOk()).andExpect(content().string(answer));
    }

    @Test
    void createdNoteIsReadBackAndMissingNoteIs404() throws Exception {
        String body = mvc.perform(post("/notes").contentType(MediaType.APPLICATION_JSON).content("{\"text\":\"first\"}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.text").value("first"))
                .andReturn().getResponse().getContentAsString();
        // JsonPath may return an Integer or a Long depending on the value's size, so it is read
        // through Number.
        long id = ((Number) JsonPath.read(body, "$.id")).longValue();
        mvc.perform(get("/notes/" + id)).andExpect(status().isOk()).andExpect(jsonPath("$.text").value("first"));
        // Only one note exists after the reset, so id + 1 names no note and must give 404.
        mvc.perform(get("/notes/" + (id + 1))).andExpect(status().isNotFound());
    }

    @Test
    void listAnswersSeededNotesWithTheirComments() throws Exception {
        // The demo call is made only to seed note-1 and note-2 before listing.
        mvc.perform(get("/notes/demo-bad")).andExpect(status().isOk());
        mvc.perform(get("/notes")).andExpect(status().isOk())
                .andExpect(jsonPath("$[*].text").value(hasItems("note-1", "note-2")))
                .andExpect(jsonPath("$[?(@.text == 'note-1')].comments[*].text").value(hasItems("c1", "c2")));
    }

    @Test
    void deleteRemovesNoteAndItsComments() throws Exception {
        mvc.perform(get("/notes/demo-sql-join")).andExpect(status().isOk());
        // note-1 is the seeded note with comments c1 and c2.
        Long id = jdbc.queryForObject("SELECT id FROM note WHERE text = 'note-1'", Long.class);
        mvc.perform(delete("/notes/" + id)).andExpect(status().isOk());
        mvc.perform(get("/notes/" + id)).andExpect(status().isNotFound());
        // Only note-2 and its single comment remain: 2 − 1 = 1 note and 3 − 2 = 1 comment.
        expectAnswer("/notes/demo-sql-join", "SQL-join: reconstructed 1 notes and 1 comments from JOIN query.");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "/notes/demo-bad|Processed 2 notes and 3 comments. Check logs to see N+1 queries (one select per note).",
        "/notes/demo-bad-lazy|Lazy-processed 2 notes and 3 comments. Check logs to see N+1 lazy selects (one select per note).",
        "/notes/demo-good|Good: loaded 2 notes and 3 comments in 2 queries (notes + comments).",
        "/notes/demo-sql-bad|SQL-bad: processed 2 notes and 3 comment rows via per-note queries.",
        "/notes/demo-sql-good|SQL-good: loaded 2 notes and 3 comment rows in 2 queries (notes + comments IN).",
        "/notes/demo-sql-join|SQL-join: reconstructed 2 notes and 3 comments from JOIN query."})
    void demoSeedsEmptyDatabaseAndCounts(String path, String answer) throws Exception {
        // Every row runs on an emptied database, so each demo seeds the same 2 notes and 3
        // comments before reporting.
        expectAnswer(path, answer);
    }

    @Test
    void demoDoesNotSeedDatabaseThatHoldsANote() throws Exception {
        mvc.perform(post("/notes").contentType(MediaType.APPLICATION_JSON).content("{\"text\":\"mine\"}"));
        // The existing note stops seeding, so only that note is counted, with no comments.
        expectAnswer("/notes/demo-bad", "Processed 1 notes and 0 comments. Check logs to see N+1 queries (one select per note).");
    }

    @Test
    void joinCountsNoteWithoutCommentsAsNoteOnly() throws Exception {
        mvc.perform(get("/notes/demo-sql-join")).andExpect(status().isOk());
        mvc.perform(post("/notes").contentType(MediaType.APPLICATION_JSON).content("{\"text\":\"empty\"}"));
        // The new note has no comments, yet it is still counted: 2 + 1 = 3 notes, while the
        // comments stay at 3.
        expectAnswer("/notes/demo-sql-join", "SQL-join: reconstructed 3 notes and 3 comments from JOIN query.");
    }
}
