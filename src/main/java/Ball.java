/**
 * Представляет игровой мяч с физической симуляцией.
 * 
 * <p>Мяч может находиться в двух режимах:
 * <ul>
 * <li><b>Свод-привязка (Attached):</b> следует за игроком по фиксированной дистанции</li>
 * <li><b>Свободный полёт (Free flight):</b> движется с физикой, отскакивает от стенок</li>
 * </ul>
 * 
 * <p>Физическая система использует фиксированную точку (FixedPoint) для точности вычислений.
 * Мяч подвергается инерции и отскакивает от границ поля с демпфированием.
 * 
 */
class Ball {

    /** Позиция мяча (центр). */
    private FixedPoint position;

    /** Скорость мяча (единицы в кадр). */
    private FixedPoint velocity;

    /** Текущий кадр анимации мяча (0-7). */
    private byte frame;

    /** 
     * Игрок, который контролирует мяч (null если в свободном полёте).
     * В режиме привязки мяч следует за позицией этого игрока.
     */
    public Actor owner;

    /** Предыдущий владелец мяча. */
    private Actor previousOwner;

    /** Флаг запуска мяча (удар от игрока). */
    private boolean launched;

    /** Флаг зеркального отражения по вертикали. */
    private boolean reversed;

    /**
     * Конструктор мяча с указанием начальной позиции.
     * Начальная скорость устанавливается в ноль.
     * 
     * @param cx координата X центра мяча
     * @param cy координата Y центра мяча
     */
    public Ball(int cx, int cy) {
        launched = false;
        position = new FixedPoint(cx, cy);
        velocity = new FixedPoint(0, 0);
        reversed = false;
    }

    /**
     * Возвращает позицию центра мяча.
     * 
     * @return объект FixedPoint с текущей позицией мяча
     */
    public FixedPoint getPosition() {
        return position;
    }

    /**
     * Возвращает скорость мяча.
     * 
     * @return объект FixedPoint с текущей скоростью мяча
     */
    public FixedPoint getVelocity() {
        return velocity;
    }

    /**
     * Возвращает текущий кадр анимации мяча.
     * 
     * @return номер кадра от 0 до 7
     */
    public int getFrame() {
        return frame;
    }

    /**
     * Обновляет позицию и состояние мяча на основе режима.
     * 
     * <p>Обработка двух случаев:
     * <ul>
     * <li><b>Attached:</b> мяч следует за позицией игрока</li>
     * <li><b>Free flight:</b> мяч движется по скорости, которая затухает</li>
     * </ul>
     * 
     * <p>В свободном полёте мяч отскакивает от границ поля; при ударе о торцевую
     * границу в зоне ворот останавливается.
     * 
     * @return код события:
     *         <ul>
     *         <li>0 - обычное движение</li>
     *         <li>1 - удар о границу Y &gt; 355 в зоне ворот, мяч остановлен</li>
     *         <li>2 - удар о границу Y &lt; 28 в зоне ворот, мяч остановлен</li>
     *         <li>3 - удар о границу Y &gt; 355 рядом с зоной ворот</li>
     *         <li>4 - удар о границу Y &lt; 28 рядом с зоной ворот</li>
     *         </ul>
     */
    public int update() {
        int eventCode = 0;

        if (owner != null) {
            // While attached, the ball copies the owner's motion and is offset by its direction.
            // reversed mirrors the y offset of the diagonal and side directions; 0 and 4 are
            // unaffected.
            position.copyFrom(owner.getPosition());
            velocity.copyFrom(owner.getVelocity());
            switch (owner.getDirection()) {
            case 0:
                position.addTiles(0, 8);
                break;
            case 1:
                position.addTiles(8, reversed ? 0 : 8);
                break;
            case 2:
                position.addTiles(8, reversed ? -6 : 6);
                break;
            case 3:
                position.addTiles(8, reversed ? -8 : 0);
                break;
            case 4:
                position.addTiles(0, -8);
                break;
            case 5:
                position.addTiles(-8, reversed ? -8 : 0);
                break;
            case 6:
                position.addTiles(-8, reversed ? -6 : 6);
                break;
            case 7:
                position.addTiles(-8, reversed ? 0 : 8);
                break;
            }
        } else {
            position.add(velocity);
            velocity.scale(14); // damping coefficient
            int currentCenterX = position.getTileX();
            int currentCenterY = position.getTileY();
            // An overshoot is mirrored back inside the wall: x 17 becomes 23, and x 240 becomes
            // 230.
            if (currentCenterX < 20) {
                velocity.negateX();
                position.setTileX(20 + (20 - currentCenterX));
                velocity.scale(10);
            } else if (currentCenterX > 235) {
                velocity.negateX();
                position.setTileX(235 - (currentCenterX - 235));
                velocity.scale(10);
            }
            // The x and y walls are checked separately, so a corner hit bounces both axes.
            if (currentCenterY < 28) {
                velocity.negateY();
                position.setTileY(28 + (28 - currentCenterY));
                velocity.scale(10);
                // The goal test uses x as read before any side bounce in this frame.
                if (currentCenterX > 105 && currentCenterX < 150) {
                    velocity.setRaw(0, 0);
                    eventCode = 2;
                } else if (currentCenterX > 85 && currentCenterX < 170) {
                    eventCode = 4;
                }
            } else if (currentCenterY > 355) {
                velocity.negateY();
                position.setTileY(355 - (currentCenterY - 355));
                velocity.scale(10);
                if (currentCenterX > 105 && currentCenterX < 150) {
                    velocity.setRaw(0, 0);
                    eventCode = 1;
                } else if (currentCenterX > 85 && currentCenterX < 170) {
                    eventCode = 3;
                }
            }
        }

        // The animation frame advances only while moving, cycling through 0 to 7.
        if (!velocity.isZero()) {
            frame += 1;
            if (frame >= 8) {
                frame = 0;
            }
        }

        return eventCode;
    }

    /**
     * Отпускает мяч от игрока, задавая скорость по направлению игрока.
     */
    public void kick() {
        // Requires an attached owner. Diagonals use 255 per axis, about 360 / 1.414, so every
        // direction leaves at speed 360.
        switch (owner.getDirection()) {
        case 0:
            velocity.setRaw(0, 360);
            break;
        case 1:
            velocity.setRaw(255, 255);
            break;
        case 2:
            velocity.setRaw(360, 0);
            break;
        case 3:
            velocity.setRaw(255, -255);
            break;
        case 4:
            velocity.setRaw(0, -360);
            break;
        case 5:
            velocity.setRaw(-255, -255);
            break;
        case 6:
            velocity.setRaw(-360, 0);
            break;
        case 7:
            velocity.setRaw(-255, 255);
            break;
        }
        owner.reset();
        setOwner(null);
        launched = false;
    }

    /**
     * Запуск мяча в направлении указанной точки.
     * Величина скорости зависит от расстояния до цели.
     */
    public void launch(FixedPoint target) {
        // velocity points from the ball to the target. A squared length above 4096 (64 squared)
        // gets speed 360, a shorter one 92.
        velocity.setDifference(target, position);
        if (velocity.lengthSquared() > 4096) {
            velocity.setLength(360);
        } else {
            velocity.setLength(92);
        }
        // The owner is reset before setOwner, which then records it as previousOwner.
        if (owner != null) {
            owner.reset();
        }
        launched = true;
        setOwner(null);
    }

    /**
     * Зеркально отражает мяч по вертикали.
     * Переворачивает Y-положение и скорость мяча.
     */
    public void reverse() {
        reversed = !reversed;
        position.negateY();
        // Mirrors y about 192: y becomes 384 - y, so 96 maps to 288.
        position.addTiles(0, 384);
        velocity.negateY();
    }

    /**
     * Подключает мяч к указанному игроку.
     * Сохраняет предыдущего владельца перед сменой.
     * 
     * @param owner игрок для подключения (null отключит от любого игрока)
     */
    public void setOwner(Actor owner) {
        // previousOwner is overwritten on every call, even with null or the same owner.
        previousOwner = this.owner;
        this.owner = owner;
    }

    /**
     * Возвращает текущего владельца мяча.
     * 
     * @return объект Actor текущего владельца, или null если в свободном полёте
     */
    public Actor getOwner() {
        return owner;
    }

    /**
     * Возвращает предыдущего владельца мяча.
     * 
     * @return объект Actor предыдущего владельца, или null если не было предыдущего владельца
     */
    public Actor getPreviousOwner() {
        return previousOwner;
    }

    /**
     * Проверяет, был ли мяч запущен (удар от игрока).
     * 
     * @return true если мяч был запущен удар игроком, false если запуск не было
     */
    public boolean isLaunched() {
        return launched;
    }

    /**
     * Устанавливает позицию мяча напрямую.
     * Скорость устанавливается в ноль, подключение снимается.
     * 
     * @param cx координата X
     * @param cy координата Y
     */
    public void setPosition(int cx, int cy) {
        // Unlike setOwner, this detaches without updating previousOwner.
        position.setTile(cx, cy);
        velocity.setTile(0, 0);
        owner = null;
    }
}
