"""Stands in for the models behind the OpenAI API, for openai_stub.py and cloud_stub.py alike: speech is
recognised by Debian's pocketsphinx (audio converted with sox), and every text answer is computed from the
request by plain rules, as no served package can run a language model. Answers follow the shapes the
prompts ask for (see src/main/kotlin/.../engine/OpenAiClient.kt and its closures)."""
import hashlib
import math
import os
import re
import subprocess
import tempfile
from collections import Counter
from datetime import datetime, timedelta

HEB = re.compile("[\u0590-\u05ff]")
FILLER = re.compile(r"(?<!\S)(?:um+|uh+|erm|hmm+|אממ+|אה+)(?!\S),?", re.I)
QUESTION = re.compile(r"^(?:what|where|when|who|which|how|why|is|are|do|does|did|can|could|should|will|would|"
                      r"מה|איפה|מתי|מי|איך|כמה|למה|האם|באיזה|איזה)\b", re.I)


# ---- speech ---------------------------------------------------------------------------------------------

def transcribe(data, ext, raw24k=False):
    """Words pocketsphinx hears in [data] (a file of type [ext], or raw PCM16 24 kHz mono); ValueError if
    sox cannot read it."""
    with tempfile.TemporaryDirectory() as d:
        src, wav = os.path.join(d, "in." + (ext or "wav")), os.path.join(d, "16k.wav")
        with open(src, "wb") as f:
            f.write(data)
        pre = ["-t", "raw", "-r", "24000", "-e", "signed", "-b", "16", "-c", "1"] if raw24k else []
        if subprocess.run(["sox", *pre, src, "-r", "16000", "-c", "1", "-b", "16", wav], capture_output=True).returncode:
            raise ValueError("Could not decode the audio file.")
        out = subprocess.run(["pocketsphinx_continuous", "-infile", wav, "-logfn", "/dev/null"],
                             capture_output=True, text=True).stdout
    return clean(" ".join(out.split()))


# ---- plain text transformations -------------------------------------------------------------------------

def _cap(t):
    t = re.sub(r"(^|[.!?]\s+)([a-z])", lambda m: m[1] + m[2].upper(), t)
    return re.sub(r"\bi\b", "I", t)


def clean(t, stop=True):
    """Clean-up of dictation: fillers out, spacing, capitals, a final stop (or "?" for a question)."""
    t = re.sub(r"\s+", " ", FILLER.sub(" ", t or "")).strip()
    t = _cap(re.sub(r"\s+([,.!?;:])", r"\1", t))
    if stop and t and t[-1] not in ".!?…":
        t += "?" if QUESTION.match(t) else "."
    return t


def spell(t, keywords):
    """Writes each of the user's [keywords] in its own spelling wherever it occurs in any case."""
    for k in (k.strip()[:60] for k in keywords or []):
        if k:
            t = re.sub(r"(?<!\w)" + re.escape(k) + r"(?!\w)", lambda _: k, t, flags=re.I)
    return t


def proofread(t):
    """Spacing, doubled words, capitals and "i" fixed line by line; otherwise the text stays as typed."""
    out = []
    for line in (t or "").split("\n"):
        line = re.sub(r"[ \t]+", " ", line).strip()
        line = re.sub(r"\s+([,.!?;:])", r"\1", line)
        line = re.sub(r",(?=[^\W\d_])", ", ", line)
        line = re.sub(r"\b(\w+) \1\b", r"\1", line, flags=re.I)
        out.append(_cap(line[:1].upper() + line[1:]))
    return "\n".join(out)


LATIN = dict(zip("אבגדהוזחטיכךלמםנןסעפףצץקרשת",
                 "a b g d h v z ch t y k k l m m n n s a p p tz tz k r sh t".split()))


def translate(t):
    """The plain stand-in for a translation: Hebrew letters spelled out in Latin ones, then cleaned."""
    return clean("".join(LATIN.get(c, c) for c in t or ""))


def summarize(t):
    sentences = re.split(r"(?<=[.!?])\s+", clean(t))
    return " ".join(sentences[:2])


def shorter(t):
    t = re.sub(r"\b(?:really|very|just|actually|basically|literally|totally|so)\s+|(?<!\S)(?:ממש|כאילו)\s+",
               "", t, flags=re.I)
    s = re.split(r"(?<=[.!?])\s+", clean(t))
    return " ".join(s[:max(1, (len(s) + 1) // 2)])


FORMAL = [(r"\bcan't\b", "cannot"), (r"\bwon't\b", "will not"), (r"n't\b", " not"), (r"\bI'm\b", "I am"),
          (r"\b(it|that|there)'s\b", r"\1 is"), (r"\b(you|we|they)'re\b", r"\1 are"), (r"\b(I|you|we|they)'ll\b", r"\1 will"),
          (r"\bthanks\b", "thank you"), (r"\byeah\b", "yes"), (r"^(?:hey|hi)\b", "Hello"), (r"!", ".")]


def formal(t):
    for a, b in FORMAL:
        t = re.sub(a, b, t, flags=re.I)
    return clean(t)


def warm(t):
    t = re.sub(r"^(?:hello|dear)\b", "Hi", clean(t), flags=re.I)
    return t[:-1] + "!" if t.endswith(".") else t


REFINES = [("english", r"english|אנגלית|translate|תתרגם"), ("shorter", r"short|תקצר|קצר"),
           ("formal", r"formal|polite|מנומס|רשמי"), ("warm", r"warm|friendl|חם|ידידותי"),
           ("fix", r"\bfix|proofread|correct|mistake|תתקן|שגיאות")]
REFINE_FN = {"english": translate, "shorter": shorter, "formal": formal, "warm": warm, "fix": proofread}
WRITE_CUE = re.compile(r"^(?:please\s+)?(?:(?:write|tell|reply|answer|text|send|say|message)(?:\s+(?:to\s+)?"
                       r"(?:him|her|them|back|\w+(?=\s+that)))?(?:\s+that)?|add(?:\s+that)?|also say(?:\s+that)?)\s+"
                       r"|^(?:תכתוב|תכתבי|תענה|תעני|תגיד|תגידי|תשלח|תשלחי|תוסיף|תוסיפי)(?:\s+(?:לו|לה|להם|להן))?\s+ש?", re.I)


def write(instruction, current="", app=None, name=None, english=False):
    """The text the field should hold: a refine of [current], or the spoken message (continuing [current])."""
    instruction, current = (instruction or "").strip(), current or ""
    kind = next((k for k, p in REFINES if re.search(p, instruction, re.I)), None)
    if current.strip() and kind and len(instruction.split()) <= 16:
        out = REFINE_FN[kind](current)
    else:
        body = clean(WRITE_CUE.sub("", instruction))
        mail = re.search(r"mail|outlook", app or "", re.I)
        if current.strip():
            out = current.rstrip() + ("\n\n" if mail else " ") + body
        else:
            out = "Hi,\n\n" + body + ("\n\nBest,\n" + name if name else "") if mail and body else body
    return translate(out) if english and HEB.search(out) else out


def style_profile(samples, note):
    """3 to 6 lines describing the samples: length, language, emoji, endings, usual opening; the note last."""
    s = [x.strip() for x in samples or [] if x.strip()]
    if not s:
        return None
    avg = sum(len(x.split()) for x in s) / len(s)
    lines = ["Short messages, usually one or two sentences." if avg <= 25 else "Longer messages of several sentences.",
             "Writes in Hebrew." if sum(bool(HEB.search(x)) for x in s) * 2 > len(s) else "Writes in English.",
             "Uses emoji." if any(re.search("[\U0001F300-\U0001FAFF\u2600-\u27BF]", x) for x in s) else "No emoji."]
    end, n = Counter(x[-1] for x in s).most_common(1)[0]
    lines.append({"!": 'Often ends with "!".', ".": "Ends sentences with a full stop.",
                  "?": 'Often ends with "?".'}.get(end, "Rarely ends with punctuation.") if n * 2 > len(s) else
                 "Varied punctuation.")
    opener, n = Counter(x.split()[0].strip(",.!") for x in s).most_common(1)[0]
    if n > 1:
        lines.append('Opens with "%s".' % opener)
    if note and note.strip() and note.strip() != "(none)":
        lines.append(note.strip().rstrip(".") + ".")
    return "\n".join(lines[:6])


def embed(text, dims=256):
    """Hashed bag of words: each word adds +-1 in one of [dims] places; unit length."""
    v = [0.0] * dims
    for w in re.findall(r"\w+", (text or "").lower()):
        h = int.from_bytes(hashlib.sha256(w.encode()).digest()[:8], "big")
        v[h % dims] += 1.0 if h >> 63 else -1.0
    n = math.sqrt(sum(x * x for x in v))
    return [x / n for x in v] if n else [1.0] + [0.0] * (dims - 1)


# ---- times, reminders, notes, answers, tasks ------------------------------------------------------------

NUM = {"one": 1, "two": 2, "three": 3, "four": 4, "five": 5, "six": 6, "seven": 7, "eight": 8, "nine": 9, "ten": 10,
       "eleven": 11, "twelve": 12, "אחת עשרה": 11, "שתים עשרה": 12, "אחת": 1, "שתיים": 2, "שתים": 2, "שלוש": 3,
       "ארבע": 4, "חמש": 5, "שש": 6, "שבע": 7, "שמונה": 8, "תשע": 9, "עשר": 10}
NUMS = "|".join(NUM)
DAYS = {d: i for i, d in enumerate("monday tuesday wednesday thursday friday saturday sunday".split())}
DAYS.update({"שני": 0, "שלישי": 1, "רביעי": 2, "חמישי": 3, "שישי": 4, "שבת": 5, "ראשון": 6})
PARTS = {"morning": 9, "בבוקר": 9, "noon": 12, "בצהריים": 12, "afternoon": 16, "אחרי הצהריים": 16,
         "evening": 19, "בערב": 19, "tonight": 21, "night": 21, "בלילה": 21}
T_REL = re.compile(r"\bin (an?|half an|\d+|%s) (minute|hour|day)s?\b|בעוד (חצי שעה|שעה|שעתיים|\d+ (?:דקות|שעות))" % NUMS, re.I)
T_DAY = re.compile(r"\b(?:the )?day after tomorrow\b|מחרתיים|\btomorrow\b|מחר|\btoday\b|היום|"
                   r"\b(?:on |next |this )?(%s)\b|ביום (%s)" % ("|".join(list(DAYS)[:7]), "|".join(list(DAYS)[7:])), re.I)
T_CLOCK = re.compile(r"(?:\bat |בשעה |ב-?|\b)(\d{1,2})(?:[:.](\d{2}))?\s*(a\.?m\.?|p\.?m\.?)?(?!\d)|\bat (%s)(?: (thirty|fifteen|o'clock))?\b"
                     r"\s*(a\.?m\.?|p\.?m\.?)?|(?<!\w)ב(%s)(?!\w)|\b(?:at )?(noon|midnight)\b" % (NUMS, NUMS), re.I)
T_PART = re.compile(r"\b(?:in the |this |at )?(morning|afternoon|evening|night|noon)\b|\btonight\b|אחרי הצהריים|בבוקר|בצהריים|בערב|בלילה", re.I)


def parse_now(now):
    try:
        return datetime.strptime((now or "")[:16], "%Y-%m-%dT%H:%M")
    except ValueError:
        return datetime.now().replace(second=0, microsecond=0)


def when(text, now):
    """(start, timeGiven, text without the time words) for a spoken request, worked out from [now] by the
    rules of the prompts; start is None when the text names no day and no time."""
    def cut(m):
        nonlocal rest
        rest = rest[:m.start()] + " " + rest[m.end():]
    rest, day, weekday, h, mi, ampm, part = text, None, False, None, 0, None, None
    if m := T_REL.search(rest):
        cut(m)
        n, unit = (m[1].lower(), m[2].lower()) if m[1] else (m[3], m[3])
        n = {"a": 1, "an": 1, "half an": 0.5, "חצי שעה": 0.5, "שעה": 1, "שעתיים": 2}.get(n) or NUM.get(n) or int(n.split()[0])
        if "day" not in unit:
            return now + timedelta(minutes=n * (1 if unit.startswith("min") or "דקות" in unit else 60)), True, rest
        return _fix(now.replace(hour=9, minute=0) + timedelta(days=n), False, now), False, rest
    if m := T_DAY.search(rest):
        cut(m)
        w, name = m[0].lower(), (m[1] or m[2] or "").lower()
        weekday = bool(name)
        day = (DAYS[name] - now.weekday()) % 7 if name else 2 if "after" in w or "מחרתיים" in w else 1 if "מחר" in w or "tom" in w else 0
    if m := T_PART.search(rest):
        cut(m)
        part = PARTS.get((m[1] or m[0]).lower())
    for m in T_CLOCK.finditer(rest):
        if m[1] and not (m[2] or m[3] or re.match(r"at |בשעה |ב", m[0], re.I)):
            continue  # a bare number is not a time
        if m[1]:
            h, mi, ampm = int(m[1]), int(m[2] or 0), m[3]
        elif m[4]:
            h, mi, ampm = NUM[m[4].lower()], {"thirty": 30, "fifteen": 15}.get((m[5] or "").lower(), 0), m[6]
        else:
            h = NUM[m[7]] if m[7] else 12 if m[8].lower() == "noon" else 0
        cut(m)
        break
    if day is None and h is None and part is None:
        return None, False, text
    given = h is not None or part is not None
    if h is None:
        h = part or 9
    elif ampm:
        h = h % 12 + (12 if ampm.lower().startswith("p") else 0)
    elif part:
        h = h + 12 if part >= 16 and h < 12 else h
    elif day:
        h = h + 12 if 1 <= h <= 6 else h
    elif h < 12:
        am = now.replace(hour=h, minute=mi)
        h = h + 12 if (am <= now or 1 <= h <= 6) and am + timedelta(hours=12) > now else h
    start = now.replace(hour=h % 24, minute=mi) + timedelta(days=day or 0)
    return _fix(start, weekday, now), given, rest


def default_start(now):
    """No day and no time: 18:00 today, or tomorrow 09:00 when it is already past 17:00."""
    return now.replace(hour=18, minute=0) if now.hour < 17 else now.replace(hour=9, minute=0) + timedelta(days=1)


def _fix(start, weekday, now):
    """Never in the past: a weekday moves on a week, anything else a day."""
    while start <= now:
        start += timedelta(days=7 if weekday else 1)
    return start


STAMP = "%Y-%m-%dT%H:%M"
REMIND_CUE = re.compile(r"^(?:(?:please|hey yvoice|בבקשה|יאללה)[, ]+)?(?:remind me(?: to| that| about)?|set a reminder(?: to| for)?|"
                        r"schedule(?: a)?(?= )|add (?:it )?to (?:my )?calendar|(?:תזכיר|תזכירי|תזכירו|תזכור|הזכר) לי|"
                        r"(?:תעשה|תעשי|תרשום) לי תזכורת|(?:תקבע|תקבעי|קבע)(?: לי)?(?= )|(?:תוסיף|תוסיפי|תכניס|תכניסי) ליומן)(?:[\s,.:]+|$)", re.I)
EVENT = re.compile(r"\b(?:schedule|meeting|appointment|calendar)\b|פגישה|(?<!\w)תור(?!\w)|ליומן|תקבע|קבע", re.I)


def remind(text, now):
    """{"kind","title","start","end","location","timeGiven"} for a spoken reminder or event, or None."""
    now = parse_now(now)
    start, given, rest = when(text, now)
    if start is None:
        start = default_start(now)
    kind = "event" if EVENT.search(text) else "reminder"
    title = re.sub(r"^[\s,.:;-]+|[\s,.:;-]+$", "", REMIND_CUE.sub("", rest.strip()))
    title = re.sub(r"\s+(?:at|on|by|for|to)$|^(?:to|that)\s+", "", re.sub(r"\s+", " ", title), flags=re.I)
    location = None
    if kind == "event" and (m := re.match(r"(.+?)\s+(?:at|in)\s+(.+)$", title)):
        title, location = m[1], m[2]
    if not title:
        return None
    end = (start + timedelta(hours=1)).strftime(STAMP) if kind == "event" else None
    return {"kind": kind, "title": title[:1].upper() + title[1:], "start": start.strftime(STAMP), "end": end,
            "location": location, "timeGiven": given}


NOTE_CUE = re.compile(r"^(?:please\s+)?(?:remember|note|write down|keep in mind)(?: that)?\s+|"
                      r"^(?:תזכור|תזכרי|תרשום לי|תרשמי לי|רשום לי|תרשום|תרשמי)\s+ש?", re.I)
TASK_CUE = re.compile(r"^(?:i\s+)?(?:need|have|got|must)\s+(?:to\s+)?|^(?:to do|todo)[:,]?\s+|^(?:אני\s+)?(?:צריך|צריכה)\s+", re.I)
ASK_CUE = re.compile(r"\b(?:please|can you|could you|don't forget to|remember to|you need to|you have to|"
                     r"you should|make sure to)\s+|(?:אל תשכח|תזכור|תביא|צריך ש)\S*\s+", re.I)


def _words(t):
    """Word stems (first 4 letters, Hebrew one-letter prefixes off) for matching a question to notes."""
    return {(w.lstrip("הבלוכשמ") if len(w) > 3 and HEB.match(w) else w)[:4] for w in re.findall(r"\w{3,}", t.lower())
            if w not in ("what", "where", "when", "which", "the", "and", "was", "did", "does", "have", "מה", "איפה", "מתי")}


def answer(question, notes):
    """The note sharing the most words with [question], or found=False."""
    q = _words(question)
    best = max(notes or [], key=lambda n: len(q & _words(n)), default=None)
    if best is not None and q & _words(best):
        return {"type": "answer", "answer": clean(best), "found": True}
    no = "לא מצאתי את זה ברשימות שלך." if HEB.search(question) else "I couldn't find that in your notes."
    return {"type": "answer", "answer": no, "found": False}


def _task(item, now):
    start, _, rest = when(item, now)
    title = re.sub(r"^[\s,.;:-]+|[\s,.;:?!-]+$", "", re.sub(r"\s+", " ", rest))
    title = re.sub(r"\s+(?:by|on|at|for)$", "", title, flags=re.I)
    return {"title": title[:1].upper() + title[1:], "start": start.strftime(STAMP) if start else None} if title else None


def tasks(text, now):
    items = re.split(r"\s*(?:,|;|\band then\b|\band\b|(?<=\s)ו(?=\S{3}))\s*", TASK_CUE.sub("", text.strip()), flags=re.I)
    return [t for t in (_task(TASK_CUE.sub("", i), parse_now(now)) for i in items) if t]


def extract(transcript, now):
    """Tasks from the sentences of a transcript that ask the user for something (at most 6)."""
    out = []
    for s in re.split(r"(?<=[.!?])\s+|\n", transcript or ""):
        if (m := ASK_CUE.search(s)) and (t := _task(s[m.end():], parse_now(now))):
            out.append(t)
    return {"tasks": out[:6]}


def classify(text, now, notes, field_open):
    """The one action a spoken request asks for (the assist/agent schema), by plain cues."""
    text = (text or "").strip()
    if NOTE_CUE.match(text) and not REMIND_CUE.match(text):
        return {"type": "note", "note": clean(NOTE_CUE.sub("", text))}
    if not field_open and TASK_CUE.match(text):
        return {"type": "tasks", "tasks": tasks(text, now)}
    if REMIND_CUE.match(text) or (not field_open and not QUESTION.match(text) and when(text, parse_now(now))[0]):
        r = remind(text, now)
        if r:
            r["type"] = r.pop("kind")
            return r
    if text.endswith("?") or QUESTION.match(text):
        return answer(text, notes)
    return None


def assist(text, now, notes, extract_tasks):
    if extract_tasks:
        return dict(extract(text, now), type="tasks")
    return classify(text, now, notes, False) or {"type": "unknown"}


def agent(text, now, app=None, field=None, memory=(), name=None, english=False):
    """{"actions": [one action]}: note, reminder/event, answer from MEMORY, a write into an open field,
    tasks; otherwise a write of the request itself."""
    a = classify(text, now, list(memory), field is not None)
    if a is None:
        a = {"type": "write", "text": write(text, field or "", app, name, english)}
    elif a["type"] == "reminder":
        a = {k: a[k] for k in ("type", "title", "start", "timeGiven")}
    return {"actions": [a]}
