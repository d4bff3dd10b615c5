package valvitra.robot.base;

/**
 * The hold on the robot that RobotProvider.control connected.
 */
public class RobotControl
{
    private final Robot robot;

    RobotControl(Robot robot)
    {
        this.robot = robot;
    }

    public Robot getRobot()
    {
        return robot;
    }
}
