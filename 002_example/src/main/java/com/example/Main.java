/*
 * Runs a Spring Boot web service that stores notes and their comments through JPA and serves REST
 * endpoints under /notes to list, create, fetch and delete notes. Several demo endpoints first
 * seed two notes with three comments when the note table is empty. Each then loads comments in a
 * different way: one query per note through the repository, lazy collection access, or
 * JdbcTemplate; or one batched IN query; or a single JOIN. Each demo returns a summary string with
 * its counts. Comment holds the note_id foreign key, and all handlers share the two repositories
 * and one JdbcTemplate.
 */
package com.example;

import com.fasterxml.jackson.annotation.JsonIgnore;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * considerNestedRepositories is needed because both repository interfaces are nested inside this
 * class, and Spring Data does not pick up nested interfaces during scanning without it.
 */
@SpringBootApplication
@EnableJpaRepositories(considerNestedRepositories = true)
public class Main {
    public static void main(String[] args) {
        SpringApplication.run(Main.class, args);
    }

    @Entity
    @Table(name = "note")
    public static class Note {
        /**
         * IDENTITY lets the database assign the id on insert, so a new Note has a null id until it
         * is saved.
         */
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private Long id;

        private String text;

        /**
         * Comment owns this relation through its note field and note_id column, so this list is
         * the inverse side. CascadeType.ALL carries save and delete from a note to its comments,
         * and LAZY defers loading the list until it is first accessed.
         */
        @OneToMany(mappedBy = "note", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
        private List<Comment> comments = new ArrayList<>();

        public Note() {}
        public Note(String text) { this.text = text; }

        public Long getId() { return id; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public List<Comment> getComments() { return comments; }
        public void setComments(List<Comment> comments) { this.comments = comments; }
    }

    @Entity
    @Table(name = "comment")
    public static class Comment {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        private Long id;

        private String text;

        /**
         * JsonIgnore stops the back-reference from being serialized; without it, returning notes
         * as JSON would loop from note to comments to note.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "note_id")
        @JsonIgnore
        private Note note;

        public Comment() {}
        /**
         * Adding itself to the note's list keeps both sides of the link in agreement in memory.
         * The note must be non-null, or the getComments call throws a NullPointerException.
         */
        public Comment(String text, Note note) { this.text = text; this.note = note; note.getComments().add(this); }

        public Long getId() { return id; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public Note getNote() { return note; }
        public void setNote(Note note) { this.note = note; }
    }

    @Repository
    public interface NoteRepository extends org.springframework.data.jpa.repository.JpaRepository<Note, Long> {}

    @Repository
    public interface CommentRepository extends org.springframework.data.jpa.repository.JpaRepository<Comment, Long> {
        /**
         * Spring Data derives this query from the method name, resolving NoteId to the id of the
         * note property, so it selects the comments whose note_id equals the argument.
         */
        List<Comment> findByNoteId(Long noteId);
        /**
         * Works the same way with an IN list, so comments for any number of note ids come back
         * from one query.
         */
        List<Comment> findByNoteIdIn(List<Long> ids);
    }

    @RestController
    @RequestMapping("/notes")
    public static class NoteController {
        private final NoteRepository repo;
        private final CommentRepository commentRepo;
        private final org.springframework.jdbc.core.JdbcTemplate jdbc;

        public NoteController(NoteRepository repo, CommentRepository commentRepo, org.springframework.jdbc.core.JdbcTemplate jdbc) {
            this.repo = repo;
            this.commentRepo = commentRepo;
            this.jdbc = jdbc;
        }

        @GetMapping
        public List<Note> all() {
            return repo.findAll();
        }

        @PostMapping
        public Note create(@RequestBody Note note) {
            return repo.save(note);
        }

        @GetMapping("/{id}")
        public Note one(@PathVariable Long id) {
            // An absent id becomes ResourceNotFoundException, which the annotation on that class
            // maps to HTTP 404.
            return repo.findById(id).orElseThrow(() -> new ResourceNotFoundException("Note not found: " + id));
        }

        @DeleteMapping("/{id}")
        public void delete(@PathVariable Long id) {
            // Removing a note also removes its comments through the cascade on the comments list.
            repo.deleteById(id);
        }

        // demo endpoint that intentionally executes an N+1 pattern:
        // 1 query for notes + N queries for comments
            @GetMapping("/demo-bad")
            public String demoBad() {
                // ensure demo data exists
                if (repo.count() == 0L) {
                    // Seeding gives note-1 the comments c1 and c2 and note-2 the comment c3, so a
                    // first call reports 2 notes and 3 comments. The notes are saved before the
                    // comments so they already have the ids the comment inserts need for note_id.
                    Note n1 = repo.save(new Note("note-1"));
                    Note n2 = repo.save(new Note("note-2"));
                    commentRepo.save(new Comment("c1", n1));
                    commentRepo.save(new Comment("c2", n1));
                    commentRepo.save(new Comment("c3", n2));
                }

            // intentionally bad: iterate notes and query comments for each note
            List<Note> notes = repo.findAll();
            AtomicInteger processed = new AtomicInteger();
            notes.forEach(note -> {
                // Each note triggers its own select, so with the 2 seeded notes this runs 2
                // comment queries after the findAll query, 3 in total.
                List<Comment> comments = commentRepo.findByNoteId(note.getId());
                // do something small to simulate processing
                comments.forEach(c -> c.setText(c.getText() + " [processed]"));
                // The AtomicInteger sums comment rows across notes; a lambda can only capture
                // effectively final locals, so a plain int counter could not be updated here.
                processed.addAndGet(comments.size());
            });
            return String.format("Processed %d notes and %d comments. Check logs to see N+1 queries (one select per note).", notes.size(), processed.get());
        }

        // demo-bad variant that forces Hibernate to lazy-initialize comments via entity relation
        // This requires a persistence context/transaction so we annotate with @Transactional
        @GetMapping("/demo-bad-lazy")
        @Transactional(readOnly = true)
        public String demoBadLazy() {
            // ensure demo data exists
            if (repo.count() == 0L) {
                Note n1 = repo.save(new Note("note-1"));
                Note n2 = repo.save(new Note("note-2"));
                commentRepo.save(new Comment("c1", n1));
                commentRepo.save(new Comment("c2", n1));
                commentRepo.save(new Comment("c3", n2));
            }

            // load notes and then access lazy collection per-note
            List<Note> notes = repo.findAll();
            AtomicInteger processed = new AtomicInteger();
            // The first access to each note's lazy comments list issues a separate select, inside
            // the read-only transaction that keeps the persistence context open. The seeded data
            // therefore gives 1 query for notes plus 2 for comments.
            notes.forEach(note -> {
                // accessing this will cause a lazy select per note
                List<Comment> comments = note.getComments();
                comments.forEach(c -> c.setText(c.getText() + " [lazy-processed]"));
                processed.addAndGet(comments.size());
            });

            return String.format("Lazy-processed %d notes and %d comments. Check logs to see N+1 lazy selects (one select per note).", notes.size(), processed.get());
        }

        // fixed demo: fetch notes and comments in two queries and assemble in-memory
        @GetMapping("/demo-good")
        public String demoGood() {
            if (repo.count() == 0L) {
                Note n1 = repo.save(new Note("note-1"));
                Note n2 = repo.save(new Note("note-2"));
                commentRepo.save(new Comment("c1", n1));
                commentRepo.save(new Comment("c2", n1));
                commentRepo.save(new Comment("c3", n2));
            }

            List<Note> notes = repo.findAll();
            // collect note ids and fetch all comments in one query
            List<Long> ids = notes.stream().map(Note::getId).toList();
            // A single query fetches the comments for every note id collected above, regardless of
            // how many notes there are.
            List<Comment> comments = commentRepo.findByNoteIdIn(ids);

            // group comments by note id
            java.util.Map<Long, List<Comment>> byNote = new java.util.HashMap<>();
            for (Comment c : comments) {
                // Only the id of the comment's lazy note reference is read, as the grouping key.
                Long nid = c.getNote().getId();
                byNote.computeIfAbsent(nid, k -> new ArrayList<>()).add(c);
            }
            // attach to notes in-memory
            for (Note n : notes) {
                // A note with no comments gets List.of(), which is immutable.
                List<Comment> list = byNote.getOrDefault(n.getId(), java.util.List.of());
                // Lists that are not ArrayLists are copied into a new ArrayList, so a note's
                // comments stay mutable for later adds such as the one in the Comment constructor.
                n.setComments(list instanceof java.util.ArrayList ? list : new ArrayList<>(list));
            }

                        // usar a lista `comments` retornada pela query para evitar acessar relações lazy
                        int total = comments.size();
                        // The count comes from the query result rather than from each note's
                        // collection, so no lazy relation is touched to produce it.
                        return String.format("Good: loaded %d notes and %d comments in 2 queries (notes + comments).", notes.size(), total);
        }

        // SQL: naive approach - N queries for comments (select comments for each note)
        @GetMapping("/demo-sql-bad")
        public String demoSqlBad() {
            if (repo.count() == 0L) {
                Note n1 = repo.save(new Note("note-1"));
                Note n2 = repo.save(new Note("note-2"));
                commentRepo.save(new Comment("c1", n1));
                commentRepo.save(new Comment("c2", n1));
                commentRepo.save(new Comment("c3", n2));
            }

            List<Note> notes = repo.findAll();
            AtomicInteger processed = new AtomicInteger();
            notes.forEach(n -> {
                Long nid = n.getId();
                // naive: separate query per note
                    List<java.util.Map<String,Object>> rows = jdbc.queryForList("SELECT id, text, note_id FROM comment WHERE note_id = ?", nid);
                // Each row is a map from column name to value; only the number of rows is used.
                processed.addAndGet(rows.size());
            });
            return String.format("SQL-bad: processed %d notes and %d comment rows via per-note queries.", notes.size(), processed.get());
        }

        // SQL: good approach - fetch all notes and all comments in 2 queries; use IN and in-memory mapping
        @GetMapping("/demo-sql-good")
        public String demoSqlGood() {
            if (repo.count() == 0L) {
                Note n1 = repo.save(new Note("note-1"));
                Note n2 = repo.save(new Note("note-2"));
                commentRepo.save(new Comment("c1", n1));
                commentRepo.save(new Comment("c2", n1));
                commentRepo.save(new Comment("c3", n2));
            }

            List<Note> notes = repo.findAll();
            List<Long> ids = notes.stream().map(Note::getId).toList();
            // Returning early avoids building an empty IN () clause, which SQL rejects.
            if (ids.isEmpty()) return "No notes";

        // build placeholders for IN clause
        String placeholders = String.join(",", java.util.Collections.nCopies(ids.size(), "?"));
            // For 2 ids, placeholders is "?,?", giving IN (?,?). The ids are bound as parameters
            // rather than concatenated into the text.
            String sql = "SELECT id, text, note_id FROM comment WHERE note_id IN (" + placeholders + ")";
            // toArray supplies the ids in list order, one per placeholder.
            List<java.util.Map<String,Object>> rows = jdbc.queryForList(sql, ids.toArray());

            // group rows by note id in-memory
            java.util.Map<Long, List<java.util.Map<String,Object>>> byNote = new java.util.HashMap<>();
            for (java.util.Map<String,Object> r : rows) {
                // The Java type of note_id in the row map depends on the JDBC driver, so it is
                // read as Number and widened to long. A null value stays a null key, which HashMap
                // accepts.
                Number nval = (Number) r.get("note_id");
                Long nid = nval == null ? null : nval.longValue();
                byNote.computeIfAbsent(nid, k -> new ArrayList<>()).add(r);
            }

            // We don't need to construct full domain objects here; just count to show two queries were used
            int total = rows.size();
            return String.format("SQL-good: loaded %d notes and %d comment rows in 2 queries (notes + comments IN).", notes.size(), total);
        }

        // SQL: JOIN approach - single query returning notes and comments (may produce duplicate note rows)
        @GetMapping("/demo-sql-join")
        public String demoSqlJoin() {
            // ensure demo data exists
            if (repo.count() == 0L) {
                Note n1 = repo.save(new Note("note-1"));
                Note n2 = repo.save(new Note("note-2"));
                commentRepo.save(new Comment("c1", n1));
                commentRepo.save(new Comment("c2", n1));
                commentRepo.save(new Comment("c3", n2));
            }

            // LEFT JOIN keeps a note without comments as one row whose comment columns are null,
            // and ORDER BY n.id keeps each note's rows together. The seeded data yields 3 rows:
            // note-1 twice and note-2 once.
            String sql = "SELECT n.id as nid, n.text as ntext, c.id as cid, c.text as ctext, c.note_id as c_note_id FROM note n LEFT JOIN comment c ON c.note_id = n.id ORDER BY n.id";
            List<java.util.Map<String,Object>> rows = jdbc.queryForList(sql);

            // reconstruct notes in-memory
            java.util.Map<Long, Note> notesById = new java.util.LinkedHashMap<>();
            for (java.util.Map<String,Object> r : rows) {
                Number nidNum = (Number) r.get("nid");
                Long nid = nidNum == null ? null : nidNum.longValue();
                // Rows without a note id are skipped, so they add neither a note nor a comment.
                if (nid == null) continue;
                // ensure note
                Note note = notesById.get(nid);
                if (note == null) {
                    // try to find real Note entity if present, otherwise create transient
                    note = new Note((String) r.get("ntext"));
                    note = repo.findById(nid).orElse(note);
                    notesById.put(nid, note);
                }
            }

            int notesCount = notesById.size();
            int commentsCount = 0;
            // Only rows with a comment id are counted, so a comment-less note's row adds to
            // notesCount but not to commentsCount. The seeded data gives 2 notes and 3 comments.
            for (java.util.Map<String,Object> r : rows) if (r.get("cid") != null) commentsCount++;

            return String.format("SQL-join: reconstructed %d notes and %d comments from JOIN query.", notesCount, commentsCount);
        }
    }

    /**
     * When a handler throws this exception, Spring MVC answers with status 404 using this
     * annotation.
     */
    @org.springframework.web.bind.annotation.ResponseStatus(code = HttpStatus.NOT_FOUND)
    public static class ResourceNotFoundException extends RuntimeException {
        public ResourceNotFoundException(String msg) { super(msg); }
    }
}
