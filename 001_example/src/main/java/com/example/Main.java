/*
 * Runs a Spring Boot REST service for notes and their comments, stored through JPA, plus demo
 * endpoints that contrast loading comments one note at a time with loading them in batches,
 * through JPA and through JdbcTemplate. Note owns a lazily fetched comment list that cascades all
 * operations and is mapped by Comment.note, and the Comment constructor links itself into that
 * list. NoteController holds two Spring Data repositories and a JdbcTemplate. Every demo endpoint
 * first seeds two notes and three comments when the note table is empty, then loads the data and
 * reports counts. A missing note id surfaces as an HTTP 404 through ResourceNotFoundException.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * considerNestedRepositories is needed because NoteRepository and CommentRepository are interfaces
 * nested inside Main, and Spring Data would otherwise not pick them up.
 */
@SpringBootApplication
@EnableJpaRepositories(considerNestedRepositories = true)
public class Main { public static void main(String[] args){ SpringApplication.run(Main.class, args); } @Entity @Table(name = "note") public static class Note { @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Long id; private String text; @OneToMany(mappedBy = "note", fetch = FetchType.LAZY, cascade = CascadeType.ALL) private List<Comment> comments = new ArrayList<>();
public Note(){} public Note(String t){ this.text=t;} public Long getId(){return id;} public String getText(){return text;} public void setText(String t){text=t;} public List<Comment> getComments(){return comments;} public void setComments(List<Comment> c){this.comments=c;} } @Entity @Table(name = "comment") public static class Comment { @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Long id; private String text; @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "note_id") @JsonIgnore private Note note;
/**
 * Keeps both sides of the relation in step: the comment points at its note and is appended to that
 * note's list, so the note passed in must not be null.
 */
public Comment(){} public Comment(String t, Note n){ this.text=t; this.note=n; n.getComments().add(this); } public Long getId(){return id;} public String getText(){return text;} public void setText(String t){text=t;} public Note getNote(){return note;} public void setNote(Note n){this.note=n;} } @RestController @RequestMapping("/notes") public static class NoteController { private final NoteRepository repo; private final CommentRepository commentRepo; private final JdbcTemplate jdbc;

/**
 * one() turns an empty Optional into ResourceNotFoundException, which the client sees as a 404.
 * With CascadeType.ALL on Note.comments, removing a note also carries the removal to its comments.
 */
public NoteController(NoteRepository r, CommentRepository cr, JdbcTemplate jdbc){this.repo=r;this.commentRepo=cr;this.jdbc=jdbc;} @GetMapping public List<Note> all(){ return repo.findAll(); } @PostMapping public Note create(@RequestBody Note n){ return repo.save(n);} @GetMapping("/{id}") public Note one(@PathVariable Long id){ return repo.findById(id).orElseThrow(()->new ResourceNotFoundException("Note not found: "+id)); } @DeleteMapping("/{id}") public void delete(@PathVariable Long id){ repo.deleteById(id); }

// Demo endpoints
@GetMapping("/demo-bad")
public String demoBad(){
    // create sample data if empty
    if (repo.count()==0){
        // Notes are saved before their comments so each comment refers to a note that already has
        // an id. Seed layout: c1 and c2 belong to note-1, c3 belongs to note-2.
        Note n1 = repo.save(new Note("note-1"));
        Note n2 = repo.save(new Note("note-2"));
        commentRepo.save(new Comment("c1", n1));
        commentRepo.save(new Comment("c2", n1));
        commentRepo.save(new Comment("c3", n2));
    }

    // N+1: load notes, then for each note, triggers a separate DB query to load comments
    List<Note> notes = repo.findAll();
    // An AtomicInteger is used because a lambda cannot reassign a local int.
    AtomicInteger processed = new AtomicInteger();
    notes.forEach(note -> {
        // each iteration triggers a separated query loading comments for that note
        List<Comment> comments = commentRepo.findByNoteId(note.getId());
        // The suffix changes the loaded objects only; no save call follows.
        comments.forEach(c -> c.setText(c.getText() + " [processed]"));
        processed.addAndGet(comments.size());
    });

    // With the seed data this reports 2 notes and 3 comments, after one findAll query and two
    // findByNoteId queries.
    return String.format("Processed %d notes and %d comments. Check logs to see N+1 queries (one select per note).", notes.size(), processed.get());
}

/**
 * The transaction keeps the persistence context open across the loop, so the lazy
 * note.getComments() can still load.
 */
@GetMapping("/demo-bad-lazy")
@Transactional(readOnly = true)
public String demoBadLazy(){
    // create sample data if empty
    if (repo.count()==0){
        Note n1 = repo.save(new Note("note-1"));
        Note n2 = repo.save(new Note("note-2"));
        commentRepo.save(new Comment("c1", n1));
        commentRepo.save(new Comment("c2", n1));
        commentRepo.save(new Comment("c3", n2));
    }

    // N+1 lazy fetch: load notes in single query, then accessing note.getComments() inside loop triggers lazy select per note
    List<Note> notes = repo.findAll();
    AtomicInteger processed = new AtomicInteger();
    notes.forEach(note -> {
        // this call will trigger a separate lazy SELECT for each note's comments
        List<Comment> comments = note.getComments();
        // Each first access to a note's uninitialized comment collection runs its own select, so
        // two seeded notes cost two extra queries.
        comments.forEach(c -> c.setText(c.getText() + " [lazy-processed]"));
        processed.addAndGet(comments.size());
    });

    return String.format("Lazy-processed %d notes and %d comments. Check logs to see N+1 lazy selects (one select per note).", notes.size(), processed.get());
}

@GetMapping("/demo-good")
public String demoGood(){
    if (repo.count()==0){
        Note n1 = repo.save(new Note("note-1"));
        Note n2 = repo.save(new Note("note-2"));
        commentRepo.save(new Comment("c1", n1));
        commentRepo.save(new Comment("c2", n1));
        commentRepo.save(new Comment("c3", n2));
    }

    // Load notes once, then load all comments in one query (IN clause) and distribute into notes
    List<Note> notes = repo.findAll();
    // The collected ids feed a single IN query, so the number of queries does not grow with the
    // number of notes.
    List<Long> ids = notes.stream().map(Note::getId).toList();
    List<Comment> comments = commentRepo.findByNoteIdIn(ids);

    // group comments by note id
    Map<Long, List<Comment>> byNote = new HashMap<>();
    for (Comment c : comments){
        // Comments are grouped by the id of their owning note so each note can receive its own
        // list.
        Long nid = c.getNote().getId();
        byNote.computeIfAbsent(nid, k->new ArrayList<>()).add(c);
    }

    // assign to each note (simulate set collections)
    for (Note n : notes){
        // A note without comments falls back to an immutable empty List.of().
        List<Comment> list = byNote.getOrDefault(n.getId(), List.of());
        // Lists built by computeIfAbsent are already ArrayLists and pass through unchanged. The
        // immutable fallback is copied, so each note ends up with a list that the Comment
        // constructor can still add to.
        n.setComments(list instanceof ArrayList ? list : new ArrayList<>(list));
    }

    int total = comments.size();
    // With the seed data this is 2 notes and 3 comments, using two queries.
    return String.format("Good: loaded %d notes and %d comments in 2 queries (notes + comments).", notes.size(), total);
}

// JDBC demos: convert per-note JDBC to batch JDBC
@GetMapping("/demo-sql-bad")
public String demoSqlBad(){
    if (repo.count()==0){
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
        // Runs one query per note, with the id bound as a parameter. Two notes mean two comment
        // queries on top of findAll.
        List<Map<String,Object>> rows = jdbc.queryForList("SELECT id, text, note_id FROM comment WHERE note_id = ?", nid);
        processed.addAndGet(rows.size());
    });

    return String.format("SQL-bad: processed %d notes and %d comment rows via per-note queries.", notes.size(), processed.get());
}

@GetMapping("/demo-sql-good")
public String demoSqlGood(){
    if (repo.count()==0){
        Note n1 = repo.save(new Note("note-1"));
        Note n2 = repo.save(new Note("note-2"));
        commentRepo.save(new Comment("c1", n1));
        commentRepo.save(new Comment("c2", n1));
        commentRepo.save(new Comment("c3", n2));
    }

    List<Note> notes = repo.findAll();
    List<Long> ids = notes.stream().map(Note::getId).toList();
    // The early return is needed because an empty id list would produce "IN ()", which is not
    // valid SQL.
    if (ids.isEmpty()) return "No notes";

    // build IN (?, ?, ...) - careful with parameter limits in real systems
    String placeholders = String.join(",", Collections.nCopies(ids.size(), "?"));
    // For three ids the placeholder string is "?,?,?". Only the placeholders are concatenated into
    // the SQL; the id values are bound by queryForList.
    String sql = "SELECT id, text, note_id FROM comment WHERE note_id IN (" + placeholders + ")";
    List<Map<String,Object>> rows = jdbc.queryForList(sql, ids.toArray());

    // group by note_id for demonstration (not assigning to Note entities)
    Map<Long, List<Map<String,Object>>> byNote = new HashMap<>();
    for (Map<String,Object> r : rows){
        // The JDBC driver picks the numeric type of note_id, so the value is read as Number and
        // converted with longValue to match Long keys. A null note_id becomes a null key, which
        // HashMap accepts.
        Number nval = (Number) r.get("note_id");
        Long nid = nval == null ? null : nval.longValue();
        byNote.computeIfAbsent(nid, k->new ArrayList<>()).add(r);
    }

    int total = rows.size();
    return String.format("SQL-good: loaded %d notes and %d comment rows in 2 queries (notes + comments IN).", notes.size(), total);
}

// JOIN-style raw SQL alternative (one query) - demonstrates single SQL returning flattened rows
@GetMapping("/demo-sql-join")
public String demoSqlJoin(){
    if (repo.count()==0){
        Note n1 = repo.save(new Note("note-1"));
        Note n2 = repo.save(new Note("note-2"));
        commentRepo.save(new Comment("c1", n1));
        commentRepo.save(new Comment("c2", n1));
        commentRepo.save(new Comment("c3", n2));
    }

    // LEFT JOIN keeps a note with no comments as one row whose comment columns are null. ORDER BY
    // n.id puts all rows of one note next to each other.
    String sql = "SELECT n.id as nid, n.text as ntext, c.id as cid, c.text as ctext, c.note_id as c_note_id " +
            "FROM note n LEFT JOIN comment c ON c.note_id = n.id ORDER BY n.id";
    List<Map<String,Object>> rows = jdbc.queryForList(sql);

    // reconstruct notes from flattened rows using JpaRepository lookups
    Map<Long, Note> notesById = new LinkedHashMap<>();
    for (Map<String,Object> r : rows){
        Number nidNum = (Number) r.get("nid");
        Long nid = nidNum == null ? null : nidNum.longValue();
        // Rows without a note id are skipped because they cannot be keyed.
        if (nid == null) continue;

        Note note = notesById.get(nid);
        if (note == null){
            // prefer the persisted instance from the repository, falling back to one built from the row
            note = new Note((String) r.get("ntext"));
            // Runs one findById per distinct note. The note built from the row text is used only
            // when the repository finds nothing.
            note = repo.findById(nid).orElse(note);
            notesById.put(nid, note);
        }
    }

    // LinkedHashMap keeps the notes in the order in which they first appeared in the ordered rows,
    // and its size counts distinct notes.
    int notesCount = notesById.size();
    // count comments present in rows
    int commentsCount = 0;
    // A null cid marks the placeholder row of a note without comments. For the seed data the three
    // rows give 2 notes and 3 comments.
    for (Map<String,Object> r : rows){ if (r.get("cid") != null) commentsCount++; }

    return String.format("SQL-join: reconstructed %d notes and %d comments from JOIN query.", notesCount, commentsCount);
}

}
@ResponseStatus(HttpStatus.NOT_FOUND) public static class ResourceNotFoundException extends RuntimeException { public ResourceNotFoundException(String m){super(m);} } @Repository public interface NoteRepository extends JpaRepository<Note,Long>{ } @Repository public interface CommentRepository extends JpaRepository<Comment,Long>{ List<Comment> findByNoteId(Long noteId); List<Comment> findByNoteIdIn(List<Long> noteIds); } }
